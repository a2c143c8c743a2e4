/*
 * Runs BLE sessions with a ControllerStandIn behind ShadowServiceHost: a connection that fails
 * with a status, one that succeeds, then a controller that stops answering. Each step is awaited
 * by polling EscCommunicator and the toolbar menu; connect plays the picker round trip
 * MainActivity starts.
 */
package en.ensotech.swaveapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.stand.BleControllerLink;
import en.ensotech.swaveapp.stand.ControllerStandIn;
import en.ensotech.swaveapp.stand.ShadowPhoneFeatures;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A connection attempt that fails ends; a connected controller that stops answering: the app
 * retries, gives up and disconnects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class})
public class SilentControllerTest {

    @Test
    public void failedConnectionEndsAndControllerThatStopsAnsweringIsDisconnected() {
        ControllerStandIn controller = new ControllerStandIn();
        BleControllerLink link = BleControllerLink.attach(controller).bonded();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EscCommunicator esc = EscCommunicator.getInstance();
        assertTrue(ShadowServiceHost.idleUntil(() -> esc.getBleState() == StateChangedEvent.BLE_STATE.BLE_SERVICE_READY, 20000));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        // A status that has no case of its own (62: not established) still ends the attempt
        link.failNextConnection(62);
        connect(main, link);
        // The failed attempt must end disconnected with no notification left posted.
        assertTrue(ShadowServiceHost.idleUntil(() -> esc.getBleState() == StateChangedEvent.BLE_STATE.BLE_DEVICE_DISCONNECTED
                && shadowOf(notifications).getAllNotifications().isEmpty(), 20000));

        connect(main, link);
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // A positive voltage in the INIT data shows the controller was read, and a visible
        // Disconnect shows the session is up.
        assertTrue(ShadowServiceHost.idleUntil(() -> esc.getEscInitData().Voltage > 0
                && menu.findItem(R.id.extra_disconnect).isVisible(), 20000));

        // From here the controller is silent, so the app must notice on its own.
        controller.setAnswering(false);
        // Giving up shows as Connect offered again, the device type back to UNDEFINED and the
        // current settings cleared so MaxForward reads 0; the link must be closed too.
        assertTrue(ShadowServiceHost.idleUntil(() -> menu.findItem(R.id.extra_connect).isVisible()
                && esc.getEscInitData().DeviceType == ControllerData.DEVICE_TYPE.UNDEFINED
                && esc.getCurrentSettings().MaxForward == 0f, 30000));
        assertFalse(link.isConnected());
    }

    private static void connect(MainActivity main, BleControllerLink link) {
        shadowOf(main).clickMenuItem(R.id.extra_connect);
        // Takes the request MainActivity started for a result and answers it with RESULT_OK and
        // the link's address under BUNDLE_CONNECTOR_DATA.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(Constants.BUNDLE_CONNECTOR_DATA, link.getAddress()));
    }
}
