package en.ensotech.swaveapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.stand.ControllerStandIn;
import en.ensotech.swaveapp.stand.ServerStandIn;
import en.ensotech.swaveapp.stand.ShadowPhoneFeatures;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

/**
 * A Swave E without firmware is told it needs one; the update writes the server's firmware
 * cleaner and then its firmware.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class})
public class FirmwareAbsentTest {
    private static final byte[] CLEANER = {0x0F, (byte) 0xEF, 0x0E, (byte) 0xBF, (byte) 0xCD, (byte) 0xBF};
    // The version word, 30, then the code
    private static final byte[] FIRMWARE = {30, 0, 0x0C, (byte) 0x94, 0x5C, 0x00};

    @BeforeClass
    public static void startServer() throws IOException {
        ServerStandIn server = ServerStandIn.start();
        // The cleaner is published at 0x7800 and the firmware at 0x1C00, and the test reads the
        // controller back at these same addresses.
        server.setFirmware("Swave_E_CLR", 1, ServerStandIn.sRecords(0x7800, CLEANER));
        server.setFirmware("Swave_E_FW", 30, ServerStandIn.sRecords(0x1C00, FIRMWARE));
    }

    @Test
    public void controllerWithoutFirmwareIsToldItNeedsOneAndGetsCleanerAndFirmware() {
        ControllerStandIn controller = new ControllerStandIn();
        controller.setDeviceType(ControllerData.DEVICE_TYPE.SWAVE_E);
        controller.setFirmwareVersion(ControllerData.NO_FIRMWARE);
        FirmwareScreen screen = new FirmwareScreen(controller);

        screen.accept(Constants.TAG_FIRMWARE_NECESSITY_DIALOG);
        screen.waitForToast(R.string.message_firmware_updated);

        assertArrayEquals(CLEANER, controller.read(ControllerStandIn.REGION_FIRMWARE, 0x7800, CLEANER.length));
        assertArrayEquals(FIRMWARE, controller.read(ControllerStandIn.REGION_FIRMWARE, 0x1C00, FIRMWARE.length));
        assertEquals(30, controller.getFirmwareVersion());
        // EscCommunicator's INIT data learns the new version asynchronously, so the test waits for
        // it rather than asserting it at once.
        FirmwareScreen.waitFor(() -> EscCommunicator.getInstance().getEscInitData().FirmwareVersion == 30);
    }
}
