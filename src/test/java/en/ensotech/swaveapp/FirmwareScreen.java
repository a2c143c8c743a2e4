/*
 * Drives MainActivity through a firmware check for one test. The constructor puts the controller
 * behind a bonded BLE link, builds and sets up the activity, and only then asks ServiceController
 * to connect to the link's address. Tests then poll with waitFor, which idles the service host
 * until a condition holds and fails the test otherwise. They read dialog fragments, the progress
 * text, toolbar menu items and the latest toast from that one activity.
 */
package en.ensotech.swaveapp;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import en.ensotech.swaveapp.Controllers.ServiceController;
import en.ensotech.swaveapp.stand.BleControllerLink;
import en.ensotech.swaveapp.stand.ControllerStandIn;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * The firmware tests' user: starts MainActivity, connects it over Bluetooth LE to the controller,
 * and answers the dialogs it shows. One test per class: the app's singletons live per process.
 */
class FirmwareScreen {
    /**
     * Tags of every firmware dialog; a test with nothing to update checks that each one is absent.
     */
    static final String[] FIRMWARE_DIALOGS = {Constants.TAG_FIRMWARE_AVAILABILITY_DIALOG,
            Constants.TAG_FIRMWARE_AVAILABILITY_NOT_READY_DIALOG, Constants.TAG_FIRMWARE_NECESSITY_DIALOG,
            Constants.TAG_FIRMWARE_NECESSITY_NOT_READY_DIALOG};

    final MainActivity activity;

    FirmwareScreen(ControllerStandIn controller) {
        BleControllerLink link = BleControllerLink.attach(controller).bonded();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController.getInstance().connectToBleDevice(link.getAddress());
    }

    /** Waits for the dialog and presses its OK */
    void accept(String tag) {
        // dialog returns null until the fragment is added, so the wait comes first; the cast
        // assumes the fragment's dialog is an AlertDialog.
        waitFor(() -> dialog(tag) != null);
        ((AlertDialog) dialog(tag).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    DialogFragment dialog(String tag) {
        // Null when no fragment with this tag is attached to the activity.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    String progressText() {
        return ((TextView) activity.findViewById(R.id.tvLoading)).getText().toString();
    }

    MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    void waitForToast(int stringId) {
        // Only the latest toast is compared, so an earlier toast with the right text stops
        // counting once another toast follows it.
        waitFor(() -> activity.getString(stringId).equals(ShadowToast.getTextOfLatestToast()));
    }

    static void waitFor(BooleanSupplier condition) {
        // The test fails here if the condition is still false when the limit passed to idleUntil
        // runs out.
        assertTrue(ShadowServiceHost.idleUntil(condition, 20000));
    }
}
