/*
 * Runs MainActivity without ShadowPhoneFeatures, waits until the BLE state reports the service as
 * unavailable, then presses Connect and expects the no-Bluetooth dialog to be shown and no other
 * activity to be started.
 */
package en.ensotech.swaveapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric's own phone has no Bluetooth LE: Connect says so instead of scanning.
 */
@RunWith(RobolectricTestRunner.class)
public class NoBluetoothTest {

    @Test
    public void connectOnPhoneWithoutBluetoothLeShowsNoBluetoothDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Connect is pressed only after this state is known, so the menu handler already sees it.
        assertTrue(ShadowServiceHost.idleUntil(() -> EscCommunicator.getInstance().getBleState()
                == StateChangedEvent.BLE_STATE.BLE_SERVICE_NOT_AVAILABLE, 20000));

        shadowOf(main).clickMenuItem(R.id.extra_connect);
        // Lets the dialog fragment be added before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(Constants.TAG_NO_BLUETOOTH_DIALOG));
        // No other activity was started in answer to Connect.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
