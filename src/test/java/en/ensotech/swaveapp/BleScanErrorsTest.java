/*
 * Walks ConnectActivity through its error paths in one test on Robolectric. Bluetooth is switched
 * off and fine location is denied before the screen opens; the Bluetooth and location request
 * dialogs are answered with OK, and the permission result is delivered by hand. A second
 * ConnectActivity is then built after the first was torn down mid-scan. This checks that the
 * scan-finished event left sticky on EventBus does not end the new scan. The helpers find dialogs
 * by tag, press their positive button and read the toolbar menu.
 */
package en.ensotech.swaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.stand.BleControllerLink;
import en.ensotech.swaveapp.stand.ControllerStandIn;
import en.ensotech.swaveapp.stand.ShadowPhoneFeatures;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The scan screen's error paths: Bluetooth off, location access denied, and a scan left during
 * an earlier visit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class})
public class BleScanErrorsTest {

    @Test
    public void bluetoothOffIsTurnedOnDeniedLocationEndsScanningAndEarlierScanIsNotReplayed() {
        BleControllerLink link = BleControllerLink.attach(new ControllerStandIn());
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Both preconditions are set before the screen is built, so its first checks meet
        // Bluetooth off and location denied.
        shadowOf(adapter).setEnabled(false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // Bluetooth is off: the screen asks to turn it on, then asks for location access
        ActivityController<ConnectActivity> first = Robolectric.buildActivity(ConnectActivity.class).setup();
        ConnectActivity connect = first.get();
        pressOk(connect, Constants.TAG_BLUETOOTH_REQUEST_DIALOG);
        // Pressing OK on the Bluetooth dialog must leave the adapter enabled before the location
        // request follows.
        assertTrue(adapter.isEnabled());
        assertTrue(ShadowServiceHost.idleUntil(() -> dialog(connect, Constants.TAG_LOCATION_REQUEST_DIALOG) != null, 20000));
        pressOk(connect, Constants.TAG_LOCATION_REQUEST_DIALOG);

        // Denied: the screen says so and is not left scanning
        ShadowActivity.PermissionsRequest asked = shadowOf(connect).getLastRequestedPermission();
        // The denial is delivered directly, with the request code and permissions the screen
        // itself asked with, so the screen's own result handling runs.
        connect.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowServiceHost.idleUntil(() -> dialog(connect, Constants.TAG_NO_LOCATION_ACCESS_DIALOG) != null, 20000));
        // After a denial, the scan controls are back to Start, with Stop hidden.
        assertTrue(menu(connect).findItem(R.id.extra_start_scan).isVisible());
        assertFalse(menu(connect).findItem(R.id.extra_stop_scan).isVisible());

        // Granted, Start finds the controller; the user leaves while the scan still runs
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(connect).clickMenuItem(R.id.extra_start_scan);
        ListView list = connect.findViewById(R.id.lvFoundDevices);
        assertTrue(ShadowServiceHost.idleUntil(() -> list.getCount() == 1, 20000));
        // The first screen is left and destroyed while its scan is still running.
        connect.onBackPressed();
        first.pause().stop().destroy();
        // The scan's end still arrives and stays on EventBus as a sticky event, available to later
        // subscribers.
        assertTrue(ShadowServiceHost.idleUntil(() ->
                EventBus.getDefault().getStickyEvent(StateChangedEvent.BleScanFinishedEvent.class) != null, 20000));

        // Back again, with the controller off: the new scan runs, the earlier one's end is not shown
        link.setAdvertising(false);
        ConnectActivity again = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Stop still on offer means the new scan is running and was not ended by the earlier
        // scan's sticky finish event.
        assertTrue(menu(again).findItem(R.id.extra_stop_scan).isVisible());
        assertEquals(0, ((ListView) again.findViewById(R.id.lvFoundDevices)).getCount());
    }

    private static DialogFragment dialog(ConnectActivity connect, String tag) {
        return (DialogFragment) connect.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void pressOk(ConnectActivity connect, String tag) {
        // Waits for the dialog to be shown, then clicks its positive button and runs the main
        // looper so the click's effects land before the caller goes on.
        assertTrue(ShadowServiceHost.idleUntil(() -> dialog(connect, tag) != null, 20000));
        ((AlertDialog) dialog(connect, tag).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Menu menu(ConnectActivity connect) {
        return ((Toolbar) connect.findViewById(R.id.toolbar)).getMenu();
    }
}
