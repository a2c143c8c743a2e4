/*
 * Builds a small alert dialog whose title, message and buttons are picked from the fragment's tag,
 * and reports the user's answer to the host through ICloseDialog. onAttach binds the host as
 * listener, onCreateDialog maps the tag to a request code and then to string resources, and each
 * button or a cancel calls back with the tag and an accepted flag. Between onStart and onStop the
 * fragment listens on the default EventBus and closes itself when a controller-disconnected event
 * arrives.
 */
package en.ensotech.swaveapp.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Constants;
import en.ensotech.swaveapp.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SimpleDialogFragment extends DialogFragment {

    /**
     * Set in onAttach and used by every button and cancel callback, so it is non-null whenever the
     * dialog can be answered.
     */
    private ICloseDialog mListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement ICloseDialog fails here at attach time with a message
        // naming the context, rather than later on the first click.
        try {
            mListener = (ICloseDialog) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ICloseDialog");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        String tag = getTag();
        // With no tag the builder gets no title, message or buttons, and an empty dialog is still
        // returned.
        if (tag != null) {
            boolean showCancelButton = false;

            // map the dialog tag to the kind of request shown
            int requestCode = -1;
            switch (tag) {
                case Constants.TAG_NO_USB_HOST_DIALOG:
                    requestCode = 0;
                    break;
                case Constants.TAG_NO_BLUETOOTH_DIALOG:
                    requestCode = 1;
                    break;
                case Constants.TAG_NO_INTERNET_DIALOG:
                    requestCode = 2;
                    break;
                case Constants.TAG_NO_LOCATION_ACCESS_DIALOG:
                    requestCode = 3;
                    break;
                case Constants.TAG_BLUETOOTH_REQUEST_DIALOG:
                    requestCode = 4;
                    showCancelButton = true;
                    break;
                case Constants.TAG_LOCATION_REQUEST_DIALOG:
                    requestCode = 5;
                    break;
                case Constants.TAG_IMPORT_REQUEST_DIALOG:
                    requestCode = 6;
                    showCancelButton = true;
                    break;
                case Constants.TAG_PRESET_REQUEST_DIALOG:
                    requestCode = 7;
                    showCancelButton = true;
                    break;
                case Constants.TAG_SETTINGS_CONFIRMATION_DIALOG:
                    requestCode = 8;
                    showCancelButton = true;
                    break;
                case Constants.TAG_FIRMWARE_CONFIRMATION_DIALOG:
                    requestCode = 9;
                    showCancelButton = true;
                    break;
                case Constants.TAG_FIRMWARE_CONFIRMATION_NOT_READY_DIALOG:
                    requestCode = 10;
                    break;
                case Constants.TAG_FIRMWARE_AVAILABILITY_DIALOG:
                    requestCode = 11;
                    showCancelButton = true;
                    break;
                case Constants.TAG_FIRMWARE_AVAILABILITY_NOT_READY_DIALOG:
                    requestCode = 12;
                    break;
                case Constants.TAG_FIRMWARE_NECESSITY_DIALOG:
                    requestCode = 13;
                    showCancelButton = true;
                    break;
                case Constants.TAG_FIRMWARE_NECESSITY_NOT_READY_DIALOG:
                    requestCode = 14;
                    break;
            }

            // Cases are not in numeric order (5, 4, 3), but each code sets exactly one title and
            // message pair. Codes 9 to 14 share the firmware title and differ only in message.
            switch (requestCode) {
                case 0:
                    builder.setTitle(R.string.request_usb_host_feature_title);
                    builder.setMessage(R.string.request_usb_host_feature_message);
                    break;
                case 1:
                    builder.setTitle(R.string.request_ble_feature_title);
                    builder.setMessage(R.string.request_ble_feature_message);
                    break;
                case 2:
                    builder.setTitle(R.string.request_internet_connection_title);
                    builder.setMessage(R.string.request_internet_connection_message);
                    break;
                case 5:
                    builder.setTitle(R.string.request_location_permission_title);
                    builder.setMessage(R.string.request_location_permission_message);
                    break;
                case 4:
                    builder.setTitle(R.string.request_bluetooth_connection_title);
                    builder.setMessage(R.string.request_bluetooth_connection_message);
                    break;
                case 3:
                    builder.setTitle(R.string.response_location_permission_title);
                    builder.setMessage(R.string.response_location_permission_message);
                    break;
                case 6:
                    builder.setTitle(R.string.request_import_settings_title);
                    builder.setMessage(R.string.request_import_settings_confirmation);
                    break;
                case 7:
                    builder.setTitle(R.string.request_preset_settings_title);
                    builder.setMessage(R.string.request_preset_settings_confirmation);
                    break;
                case 8:
                    builder.setTitle(R.string.request_reset_settings_title);
                    builder.setMessage(R.string.request_reset_settings_confirmation);
                    break;
                case 9:
                    builder.setTitle(R.string.request_update_firmware_title);
                    builder.setMessage(R.string.request_update_firmware_confirmation);
                    break;
                case 10:
                    builder.setTitle(R.string.request_update_firmware_title);
                    builder.setMessage(R.string.request_update_firmware_confirmation_not_ready);
                    break;
                case 11:
                    builder.setTitle(R.string.request_update_firmware_title);
                    builder.setMessage(R.string.request_update_firmware_availability);
                    break;
                case 12:
                    builder.setTitle(R.string.request_update_firmware_title);
                    builder.setMessage(R.string.request_update_firmware_availability_not_ready);
                    break;
                case 13:
                    builder.setTitle(R.string.request_update_firmware_title);
                    builder.setMessage(R.string.request_update_firmware_necessity);
                    break;
                case 14:
                    builder.setTitle(R.string.request_update_firmware_title);
                    builder.setMessage(R.string.request_update_firmware_necessity_not_ready);
                    break;
            }

            // OK always reports accepted = true. The lambda captures the local tag, so it reports
            // the tag read when the dialog was built.
            builder.setPositiveButton(R.string.button_ok,
                    (dialog, which) ->
                            mListener.onRequestExecuted(tag, true));

            // Only the codes flagged above get a negative button, and it reports accepted = false
            // with the same tag.
            if (showCancelButton) {
                builder.setNegativeButton(R.string.button_cancel,
                        (dialog, which) ->
                                mListener.onRequestExecuted(tag, false));
            }
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so disconnect events reach the
        // dialog only while it is started; EventBus rejects registering the same object twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        mListener.onRequestExecuted(getTag(), false);
    }

    /**
     * Not sticky, so only disconnects posted while registered close the dialog. MAIN delivery
     * keeps dismiss() on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onControllerStateChangedEvent(StateChangedEvent.ControllerStateChangedEvent event) {
        if (!event.isConnected())
            dismiss();
    }

    /**
     * Implemented by the hosting context; it receives the dialog's tag and whether the user
     * accepted.
     */
    public interface ICloseDialog {
        void onRequestExecuted(String tag, boolean accepted);
    }
}
