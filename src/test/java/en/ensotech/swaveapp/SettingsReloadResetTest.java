/*
 * Seeds a ControllerStandIn with non-default limits, connects through SettingsScreen, and checks
 * three steps in order: Apply with no edit, Reload after an edit, then a confirmed factory reset.
 * The app's view of the settings is read from the EscCommunicator singleton, and the visible Save
 * item shows whether edits are pending.
 */
package en.ensotech.swaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.stand.ControllerStandIn;
import en.ensotech.swaveapp.stand.ShadowPhoneFeatures;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Reload settings drops the edits; Factory settings, once confirmed, restores the
 * controller's defaults and shows them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class})
public class SettingsReloadResetTest {

    @Test
    public void reloadDropsEditsAndFactorySettingsRestoreControllerDefaults() {
        ControllerStandIn controller = new ControllerStandIn();
        ControllerData.SettingsRegion settings = controller.getSettings();
        // 49.5 is not whole, so the row shows "50" while the stored value must stay 49.5; 30
        // differs from the 50 the reset later brings back.
        settings.MaxForward = 49.5f;
        settings.MaxReverse = 30f;
        // Written before connecting, so the first settings read already returns these values.
        controller.setSettings(settings);
        SettingsScreen screen = SettingsScreen.connected(controller);
        MainActivity main = screen.main;

        // Apply without editing keeps the value, though the editor shows it rounded
        assertEquals("50", screen.value(R.id.frMaxForward));
        screen.open(R.id.frMaxForward).findViewById(R.id.btnApply).performClick();
        SettingsScreen.idle();
        // A delta of 0 demands exact equality: Apply must not write back the rounded text, which
        // would turn 49.5 into 50 and offer Save.
        assertEquals(49.5f, EscCommunicator.getInstance().getCurrentSettings().MaxForward, 0f);
        assertFalse(screen.saveOffered());

        // Reload drops an edit, and Save with it
        screen.type(R.id.frMaxReverse, "80", R.id.btnApply);
        assertTrue(screen.saveOffered());
        shadowOf(main).clickMenuItem(R.id.extra_load_settings);
        // Reload reads the controller again, so the typed 80 gives way to the controller's 30 and
        // Save disappears with it.
        assertTrue(ShadowServiceHost.idleUntil(() -> screen.value(R.id.frMaxReverse).equals("30"), 30000));
        assertFalse(screen.saveOffered());

        // Factory settings, confirmed
        shadowOf(main).clickMenuItem(R.id.extra_reset_settings);
        // Idling lets the confirmation dialog appear before its positive button is looked up.
        SettingsScreen.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset is followed by a fresh read; waiting on both the restored row and the returned
        // Load item keeps the asserts below from running mid-way.
        assertTrue(ShadowServiceHost.idleUntil(() -> screen.value(R.id.frMaxReverse).equals("50")
                && screen.menu().findItem(R.id.extra_load_settings).isVisible(), 30000));
        assertEquals("100", screen.value(R.id.frMaxForward));
        assertEquals(100f, controller.getSettings().MaxForward, 0f);
        // One confirmation must lead to exactly one reset on the controller.
        assertEquals(1, controller.getResetCount());
    }
}
