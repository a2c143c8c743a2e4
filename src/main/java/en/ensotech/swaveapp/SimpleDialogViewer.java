/*
 * Shows one-off dialogs through a single shared helper. Callers get the object from getInstance
 * and pass the FragmentManager of the screen that should host the dialog. Every show method builds
 * a new SimpleDialogFragment with no arguments and hands it to that manager under a tag, so the
 * tag is the only value that differs between the methods. The helper keeps no state besides its
 * own instance, so the methods can be called in any order.
 */
package en.ensotech.swaveapp;

import androidx.fragment.app.FragmentManager;

import en.ensotech.swaveapp.Fragments.SimpleDialogFragment;

public class SimpleDialogViewer {

    /**
     * Holds the one instance; it stays null until getInstance is first called.
     */
    private static SimpleDialogViewer instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SimpleDialogViewer getInstance() {
        if (instance == null) {
            instance = new SimpleDialogViewer();
        }

        return instance;
    }

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private SimpleDialogViewer() {
        // Empty
    }

    /**
     * SimpleDialogFragments
     */
    public void showNoUsbHostDialog(FragmentManager fragmentManager) {
        SimpleDialogFragment noUsbDialog = new SimpleDialogFragment();
        // The manager records the fragment under this tag, so findFragmentByTag with the same
        // constant finds the dialog while it is attached.
        noUsbDialog.show(fragmentManager, Constants.TAG_NO_USB_HOST_DIALOG);
    }

    public void showNoBluetoothDialog(FragmentManager fragmentManager) {
        SimpleDialogFragment noBtDialog = new SimpleDialogFragment();
        noBtDialog.show(fragmentManager, Constants.TAG_NO_BLUETOOTH_DIALOG);
    }

    public void showNoInternetDialog(FragmentManager fragmentManager) {
        SimpleDialogFragment noInternetDialog = new SimpleDialogFragment();
        noInternetDialog.show(fragmentManager, Constants.TAG_NO_INTERNET_DIALOG);
    }

    public void showNoLocationAccessDialog(FragmentManager fragmentManager) {
        SimpleDialogFragment noLocationAccessDialog = new SimpleDialogFragment();
        noLocationAccessDialog.show(fragmentManager, Constants.TAG_NO_LOCATION_ACCESS_DIALOG);
    }

    public void showNoImportAccessDialog(FragmentManager fragmentManager) {
        SimpleDialogFragment noImportAccessDialog = new SimpleDialogFragment();
        // The tag is a literal rather than a Constants field, so any lookup of this dialog by tag
        // must use this exact string.
        noImportAccessDialog.show(fragmentManager, "NoImportAccessDialog");
    }

    public void showNoExportAccessDialog(FragmentManager fragmentManager) {
        SimpleDialogFragment noExportAccessDialog = new SimpleDialogFragment();
        // The tag is also a literal here, so lookups must match the string exactly.
        noExportAccessDialog.show(fragmentManager, "NoExportAccessDialog");
    }

    public void showBluetoothRequestDialog(FragmentManager fragmentManager) {
        SimpleDialogFragment btRequestDialog = new SimpleDialogFragment();
        btRequestDialog.show(fragmentManager, Constants.TAG_BLUETOOTH_REQUEST_DIALOG);
    }

    public void showLocationRequestDialog(FragmentManager fragmentManager) {
        SimpleDialogFragment locationRequestDialog = new SimpleDialogFragment();
        locationRequestDialog.show(fragmentManager, Constants.TAG_LOCATION_REQUEST_DIALOG);
    }

    /**
     * Each firmware dialog has a NotReady partner below; both use the same fragment class and
     * differ only by tag.
     */
    public void showFirmwareConfirmationDialog(FragmentManager fragmentManager) {
        SimpleDialogFragment firmwareConfirmationDialog = new SimpleDialogFragment();
        firmwareConfirmationDialog.show(fragmentManager, Constants.TAG_FIRMWARE_CONFIRMATION_DIALOG);
    }

    public void showFirmwareConfirmationNotReadyDialog(FragmentManager fragmentManager) {
        SimpleDialogFragment firmwareConfirmationNotReadyDialog = new SimpleDialogFragment();
        firmwareConfirmationNotReadyDialog.show(fragmentManager, Constants.TAG_FIRMWARE_CONFIRMATION_NOT_READY_DIALOG);
    }

    public void showFirmwareAvailabilityDialog(FragmentManager fragmentManager) {
        SimpleDialogFragment firmwareAvailabilityDialog = new SimpleDialogFragment();
        firmwareAvailabilityDialog.show(fragmentManager, Constants.TAG_FIRMWARE_AVAILABILITY_DIALOG);
    }

    public void showFirmwareAvailabilityNotReadyDialog(FragmentManager fragmentManager) {
        SimpleDialogFragment firmwareAvailabilityNotReadyDialog = new SimpleDialogFragment();
        firmwareAvailabilityNotReadyDialog.show(fragmentManager, Constants.TAG_FIRMWARE_AVAILABILITY_NOT_READY_DIALOG);
    }

    public void showFirmwareNecessityDialog(FragmentManager fragmentManager) {
        SimpleDialogFragment firmwareNecessityDialog = new SimpleDialogFragment();
        firmwareNecessityDialog.show(fragmentManager, Constants.TAG_FIRMWARE_NECESSITY_DIALOG);
    }

    public void showFirmwareNecessityNotReadyDialog(FragmentManager fragmentManager) {
        SimpleDialogFragment firmwareNecessityNotReadyDialog = new SimpleDialogFragment();
        firmwareNecessityNotReadyDialog.show(fragmentManager, Constants.TAG_FIRMWARE_NECESSITY_NOT_READY_DIALOG);
    }
}
