/*
 * Checks that a controller already at the server's versions gets no firmware dialog. The server
 * starts once per class with bootloader version 14 and firmware version 24, the versions
 * ControllerStandIn reports by default. The test waits until two status reads reach the app and
 * then checks that each of the four firmware dialogs is absent.
 */
package en.ensotech.swaveapp;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
 * A controller with the server's latest versions is not asked to update.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class})
public class FirmwareUpToDateTest {

    @BeforeClass
    public static void startServer() throws IOException {
        ServerStandIn server = ServerStandIn.start();
        // The image's first two bytes lead with the version: {0, 14} read big-endian is 14,
        // matching the version argument.
        server.setFirmware("Swave_W2_BL", 14, ServerStandIn.sRecords(0x0400, new byte[]{0, 14}));
        // {24, 0} read little-endian is 24, matching the version argument.
        server.setFirmware("Swave_W2_FW", 24, ServerStandIn.sRecords(0x1C00, new byte[]{24, 0}));
    }

    @Test
    public void controllerWithTheLatestVersionsGetsNoDialog() {
        ControllerStandIn controller = new ControllerStandIn(); // Swave W2, bootloader 14, firmware 24
        controller.setStatus(7.4f, 36.5f, 0f, 1000);
        FirmwareScreen screen = new FirmwareScreen(controller);

        // The check runs on the first status; two status reads reaching the app mean it is over
        ControllerData.InitRegion init = EscCommunicator.getInstance().getEscInitData();
        // MotorRPM follows the status region, so seeing 1000 and then 2000 shows that two separate
        // reads arrived.
        FirmwareScreen.waitFor(() -> init.MotorRPM == 1000);
        controller.setStatus(7.4f, 36.5f, 0f, 2000);
        FirmwareScreen.waitFor(() -> init.MotorRPM == 2000);
        // Runs main-looper work that is still queued, such as showing a dialog, before the absence
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        for (String tag : FirmwareScreen.FIRMWARE_DIALOGS) {
            assertNull(tag, screen.dialog(tag));
        }
    }
}
