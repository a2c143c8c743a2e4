/*
 * Connects a ControllerStandIn whose device type is UNDEFINED through the same picker round trip a
 * user would make, and checks that the app ends the session itself. It waits on EscCommunicator's
 * BLE state and the toolbar menu, then checks that both the link and EscCommunicator report no
 * connection.
 */
package en.ensotech.swaveapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
 * A controller whose serial number names no known device type is disconnected after its INIT
 * region is read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class})
public class UnknownControllerTest {

    @Test
    public void controllerOfUnknownTypeIsDisconnected() {
        ControllerStandIn controller = new ControllerStandIn();
        controller.setDeviceType(ControllerData.DEVICE_TYPE.UNDEFINED);
        BleControllerLink link = BleControllerLink.attach(controller).bonded();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EscCommunicator esc = EscCommunicator.getInstance();
        assertTrue(ShadowServiceHost.idleUntil(() -> esc.getBleState() == StateChangedEvent.BLE_STATE.BLE_SERVICE_READY, 20000));
        shadowOf(main).clickMenuItem(R.id.extra_connect);
        // The request MainActivity started for a result is answered with RESULT_OK and the link's
        // address under BUNDLE_CONNECTOR_DATA, which makes the app connect to this controller.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(Constants.BUNDLE_CONNECTOR_DATA, link.getAddress()));

        // Connected, read, then closed by the app itself
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // A disconnected state together with Connect offered again marks the session as closed by
        // the app.
        assertTrue(ShadowServiceHost.idleUntil(() -> esc.getBleState() == StateChangedEvent.BLE_STATE.BLE_DEVICE_DISCONNECTED
                && menu.findItem(R.id.extra_connect).isVisible(), 30000));
        // Both sides must agree: the BLE link is down and EscCommunicator holds no connection.
        assertFalse(link.isConnected());
        assertFalse(esc.hasConnection());
    }
}
