package en.ensotech.swaveapp;

import static org.junit.Assert.assertEquals;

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
 * The server goes away before the new firmware is downloaded; the user is told, and the
 * controller is left as it was.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class})
public class FirmwareDownloadErrorTest {
    private static ServerStandIn sServer;

    @BeforeClass
    public static void startServer() throws IOException {
        sServer = ServerStandIn.start();
        sServer.setFirmware("Swave_W2_FW", 25, ServerStandIn.sRecords(0x1C00, new byte[]{25, 0, 0x0C, (byte) 0x94}));
    }

    @Test
    public void failedDownloadIsReportedAndNothingIsWritten() {
        ControllerStandIn controller = new ControllerStandIn(); // firmware 24
        FirmwareScreen screen = new FirmwareScreen(controller);
        // The offer must be shown while the server is still up, so that stopping it afterwards
        // makes only the download fail.
        FirmwareScreen.waitFor(() -> screen.dialog(Constants.TAG_FIRMWARE_AVAILABILITY_DIALOG) != null);
        sServer.stop();

        screen.accept(Constants.TAG_FIRMWARE_AVAILABILITY_DIALOG);
        screen.waitForToast(R.string.message_firmware_error);

        FirmwareScreen.waitFor(() -> screen.menuItem(R.id.extra_update_firmware).isVisible());
        // Zero resets shows that writing never started.
        assertEquals(0, controller.getResetCount());
        assertEquals(24, controller.getFirmwareVersion());
    }
}
