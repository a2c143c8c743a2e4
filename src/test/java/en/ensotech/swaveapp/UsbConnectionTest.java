package en.ensotech.swaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.stand.ControllerStandIn;
import en.ensotech.swaveapp.stand.ShadowPhoneFeatures;
import en.ensotech.swaveapp.stand.ShadowServiceHost;
import en.ensotech.swaveapp.stand.UsbControllerLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A controller on the USB port connects when the app starts, and again when it is
 * plugged in later; unplugging it disconnects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class,
        UsbControllerLink.ShadowUsbHost.class, UsbControllerLink.ShadowUsbConnection.class})
public class UsbConnectionTest {

    @Test
    public void attachedControllerConnectsAndIsPolledDetachDisconnectsReattachReconnects() {
        ControllerStandIn controller = new ControllerStandIn();
        controller.setDeviceType(ControllerData.DEVICE_TYPE.SWAVE_E2);
        controller.setBootloaderVersion(13);
        controller.setFirmwareVersion(21);
        UsbControllerLink link = UsbControllerLink.attach(controller);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EscCommunicator esc = EscCommunicator.getInstance();

        // Found at start: permission asked once, port opened, INIT data polled
        assertTrue(ShadowServiceHost.idleUntil(() -> esc.getEscInitData().DeviceType == ControllerData.DEVICE_TYPE.SWAVE_E2
                && text(main, R.id.tvConnectorNameView).equals("USB"), 30000));
        assertEquals(13, esc.getEscInitData().BootloaderVersion);
        assertEquals(21, esc.getEscInitData().FirmwareVersion);
        assertEquals(1, link.getPermissionRequests());
        assertTrue(link.isOpen());

        // Unplugging closes the port and resets the data; the state panel shows it once the app
        // has handled the disconnect (and so has reset its USB detection)
        link.detach();
        assertTrue(ShadowServiceHost.idleUntil(() -> !esc.hasConnection()
                && esc.getEscInitData().DeviceType == ControllerData.DEVICE_TYPE.UNDEFINED
                && !text(main, R.id.tvConnectorNameView).equals("USB"), 30000));
        assertFalse(link.isOpen());

        // Plugging it in again connects again
        link.attach();
        assertTrue(ShadowServiceHost.idleUntil(() -> esc.getEscInitData().DeviceType == ControllerData.DEVICE_TYPE.SWAVE_E2, 30000));
        assertTrue(link.isOpen());
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
