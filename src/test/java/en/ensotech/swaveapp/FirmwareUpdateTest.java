/*
 * Runs a full firmware update on a controller at bootloader 14 and firmware 24 while the server
 * offers 15 and 25. The test waits for the availability dialog, signs in through the menu and
 * accepts the dialog. It then follows the progress text from installing to resetting and waits for
 * the success toast. Last, it reads the controller's memory: both images at their addresses, the
 * mirror region zeroed, two resets, and the new versions both on the controller and in the app's
 * init data.
 */
package en.ensotech.swaveapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import en.ensotech.swaveapp.Fragments.SignInDialogFragment;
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
 * A controller with an old bootloader and firmware is offered the server's new ones; after a
 * sign-in the update writes both files to it, restarts it, and it reports their versions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class})
public class FirmwareUpdateTest {
    // Each image starts with its version word: the bootloader's big-endian, the firmware's little-endian
    private static final byte[] BOOTLOADER = {0, 15, 0x0C, (byte) 0x94, 0x34, 0x00};
    // The version word leads each image: BOOTLOADER's {0, 15} read big-endian is 15 and this
    // array's {25, 0} read little-endian is 25, matching the versions passed to setFirmware below.
    private static final byte[] FIRMWARE = {25, 0, 0x0C, (byte) 0x94, 0x5C, 0x00, 0x0C, (byte) 0x94, 0x79,
            0x00, 0x11, 0x24, 0x1F, (byte) 0xBE, (byte) 0xCF, (byte) 0xEF, (byte) 0xD8, (byte) 0xE0, 0x42, 0x17};

    @BeforeClass
    public static void startServer() throws IOException {
        ServerStandIn server = ServerStandIn.start();
        // The account the sign-in below uses; the password given there must match the one set
        // here.
        server.addUser("bob", "bob@example.org", "right");
        server.setFirmware("Swave_W2_BL", 15, ServerStandIn.sRecords(0x0400, BOOTLOADER));
        server.setFirmware("Swave_W2_FW", 25, ServerStandIn.sRecords(0x1C00, FIRMWARE));
    }

    @Test
    public void oldControllerIsOfferedTheUpdateWhichWritesBothFilesAndRestartsIt() {
        ControllerStandIn controller = new ControllerStandIn(); // Swave W2, bootloader 14, firmware 24
        FirmwareScreen screen = new FirmwareScreen(controller);

        // The user signs in while connected, which drops the stored device catalogue
        FirmwareScreen.waitFor(() -> screen.dialog(Constants.TAG_FIRMWARE_AVAILABILITY_DIALOG) != null);
        // Sign-in is opened only after the availability dialog is up, so the check has already run
        // while signed out.
        shadowOf(screen.activity).clickMenuItem(R.id.extra_sign_in);
        FirmwareScreen.waitFor(() -> screen.dialog(SignInDialogFragment.TAG_SIGN_IN_DIALOG_FRAGMENT) != null);
        AccountScreen.signIn(screen.dialog(SignInDialogFragment.TAG_SIGN_IN_DIALOG_FRAGMENT), "bob@example.org", "right");
        // The sign-out item becomes visible only once the sign-in has succeeded.
        FirmwareScreen.waitFor(() -> screen.menuItem(R.id.extra_sign_out).isVisible());

        screen.accept(Constants.TAG_FIRMWARE_AVAILABILITY_DIALOG);
        String installing = screen.activity.getString(R.string.format_progress_installing_firmware);
        FirmwareScreen.waitFor(() -> screen.progressText().startsWith(installing));
        FirmwareScreen.waitFor(() -> screen.progressText().equals(screen.activity.getString(R.string.format_progress_resetting_device)));
        // The success toast is the last step, so the memory checks below run after the update has
        // finished.
        screen.waitForToast(R.string.message_firmware_updated);

        // Bootloader at 0x0400 and firmware at 0x1C00, the addresses their records were built with
        // for the server.
        assertArrayEquals(BOOTLOADER, controller.read(ControllerStandIn.REGION_FIRMWARE, 0x0400, BOOTLOADER.length));
        assertArrayEquals(FIRMWARE, controller.read(ControllerStandIn.REGION_FIRMWARE, 0x1C00, FIRMWARE.length));
        // Each 0x400 step from 0x1C00 up to 0x8000 is one sector, 25 in all, and the first mirror
        // byte of each must read 0.
        for (int sector = 0x1C00; sector < 0x8000; sector += 0x400) {
            assertEquals(0, controller.read(ControllerStandIn.REGION_MIRROR, sector, 1)[0]);
        }
        // Two resets are expected over the whole update.
        assertEquals(2, controller.getResetCount());
        // Versions as the controller itself reports them; the app's own copy is checked below.
        assertEquals(15, controller.getBootloaderVersion());
        assertEquals(25, controller.getFirmwareVersion());
        // The app reads the new versions back
        FirmwareScreen.waitFor(() -> EscCommunicator.getInstance().getEscInitData().FirmwareVersion == 25
                && EscCommunicator.getInstance().getEscInitData().BootloaderVersion == 15);
    }
}
