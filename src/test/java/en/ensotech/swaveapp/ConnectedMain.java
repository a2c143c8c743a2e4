package en.ensotech.swaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;

import en.ensotech.swaveapp.BusEvents.ControllerDataUpdatingEvent;
import en.ensotech.swaveapp.Controllers.ServiceController;
import en.ensotech.swaveapp.stand.BleControllerLink;
import en.ensotech.swaveapp.stand.ControllerStandIn;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper for the settings tests: the main screen with the controller stand-in connected over
 * BLE and its settings read, and the menu and dialog steps these tests share. The app's singletons
 * live for the test JVM, so each test class connects once.
 */
final class ConnectedMain {
    private ConnectedMain() {
    }

    static ActivityController<MainActivity> start() {
        ControllerStandIn controller = new ControllerStandIn();
        BleControllerLink link = BleControllerLink.attach(controller).bonded();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController.getInstance().connectToBleDevice(link.getAddress());
        Gson gson = new Gson();
        String controllerSettings = gson.toJson(controller.getSettings());
        // Status is polled once every settings read queued so far has been answered
        waitFor(() -> menu(main.get()).findItem(R.id.extra_import_settings).isVisible()
                && EventBus.getDefault().getStickyEvent(ControllerDataUpdatingEvent.StatusDataUpdatedEvent.class) != null);
        assertEquals(controllerSettings, gson.toJson(EscCommunicator.getInstance().getCurrentSettings()));
        return main;
    }

    static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks a menu command, which must be on offer. */
    static void pick(MainActivity activity, int itemId) {
        assertTrue(menu(activity).findItem(itemId).isVisible());
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /** Import from the menu: confirm, then the document picker answers with the file. */
    static void importFile(MainActivity activity, Uri uri) {
        pick(activity, R.id.extra_import_settings);
        clickOk(activity, Constants.TAG_IMPORT_REQUEST_DIALOG);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static void clickOk(MainActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String rowText(MainActivity activity, int rowId) {
        return ((TextView) activity.findViewById(rowId).findViewById(R.id.tvCustomNumber)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(java.util.function.BooleanSupplier condition) {
        assertTrue("timed out", ShadowServiceHost.idleUntil(condition, 30000));
    }
}
