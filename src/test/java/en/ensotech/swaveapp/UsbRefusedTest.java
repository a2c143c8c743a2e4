package en.ensotech.swaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import en.ensotech.swaveapp.BusEvents.StateChangedEvent.USB_STATE;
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
 * A USB device that device_filter does not list, and one the user refuses, do not connect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class,
        UsbControllerLink.ShadowUsbHost.class, UsbControllerLink.ShadowUsbConnection.class})
public class UsbRefusedTest {

    @Test
    public void deviceNotInFilterAndRefusedPermissionDoNotConnect() {
        UsbControllerLink unlisted = UsbControllerLink.attach(new ControllerStandIn(),
                UsbControllerLink.VENDOR_ID, UsbControllerLink.PRODUCT_ID + 1);
        EscCommunicator esc = EscCommunicator.getInstance();
        assertTrue(ShadowServiceHost.idleUntil(() -> esc.getUsbState() == USB_STATE.USB_SERVICE_READY, 30000));
        Robolectric.buildActivity(MainActivity.class).setup();

        // A device the filter does not list is not asked for
        assertTrue(ShadowServiceHost.idleUntil(() -> esc.getUsbState() == USB_STATE.USB_NO_DEVICE, 30000));
        assertEquals(0, unlisted.getPermissionRequests());

        // A listed one is asked for; the user refuses, and nothing is opened
        UsbControllerLink refused = UsbControllerLink.attach(new ControllerStandIn()).denyPermission();
        assertTrue(ShadowServiceHost.idleUntil(() -> esc.getUsbState() == USB_STATE.USB_PERMISSION_NOT_GRANTED, 30000));
        assertEquals(1, refused.getPermissionRequests());
        assertEquals(0, unlisted.getPermissionRequests());
        assertFalse(refused.isOpen() || unlisted.isOpen() || esc.hasConnection());
    }
}
