package en.ensotech.swaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.stand.ControllerStandIn;
import en.ensotech.swaveapp.stand.ShadowPhoneFeatures;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rows show the controller's settings; the user edits some in the editor dialog,
 * and Save writes them to the controller, which is read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class})
public class SettingsSaveTest {

    @Test
    public void editedValuesAreSavedToControllerAndReadBack() {
        ControllerStandIn controller = new ControllerStandIn();
        SettingsScreen screen = SettingsScreen.connected(controller);
        MainActivity main = screen.main;
        int accent = ContextCompat.getColor(main, R.color.colorAccent);
        assertEquals("100", screen.value(R.id.frMaxForward));
        assertFalse(screen.saveOffered());

        // The editor: its title and tabs. Apply takes the value of the tab on screen, also after
        // another tab was visited.
        Dialog dialog = screen.open(R.id.frBrakePwmFrequency);
        assertEquals(main.getString(R.string.settings_brake_pwm_frequency),
                ((TextView) dialog.findViewById(R.id.tvDialogTitle)).getText().toString());
        TabLayout tabs = dialog.findViewById(R.id.tlTabs);
        assertEquals(3, tabs.getTabCount());
        for (int tab : new int[] {1, 2, 1}) {
            tabs.getTabAt(tab).select();
            SettingsScreen.idle();
        }
        ((EditText) dialog.findViewById(R.id.etValue)).setText("1500");
        dialog.findViewById(R.id.btnApply).performClick();
        SettingsScreen.idle();
        assertEquals("1500", screen.value(R.id.frBrakePwmFrequency));
        assertTrue(screen.saveOffered());

        // A changed row is highlighted
        screen.type(R.id.frMaxForward, "80", R.id.btnApply);
        assertEquals("80", screen.value(R.id.frMaxForward));
        assertEquals(accent, screen.color(R.id.frMaxForward));

        // A typed value out of range is clamped. Another row going back to the controller's
        // value keeps Save while Max forward still differs.
        screen.type(R.id.frMaxReverse, "150", R.id.btnApply);
        assertEquals("100", screen.value(R.id.frMaxReverse));
        assertTrue(screen.saveOffered());
        screen.type(R.id.frMaxReverse, "50", R.id.btnApply);
        assertTrue(screen.saveOffered());

        // Cancel leaves the value
        screen.type(R.id.frMaxBrake, "20", R.id.btnCancel);
        assertEquals("100", screen.value(R.id.frMaxBrake));
        assertEquals(100f, EscCommunicator.getInstance().getCurrentSettings().MaxBrake, 0f);

        // Save writes, resets the controller and reads its settings back
        shadowOf(main).clickMenuItem(R.id.extra_save_settings);
        assertTrue(SettingsScreen.text(main.getWindow().getDecorView(), R.id.tvLoading)
                .startsWith(main.getString(R.string.format_progress_writing_settings)));
        assertTrue(ShadowServiceHost.idleUntil(() -> screen.menu().findItem(R.id.extra_load_settings).isVisible()
                && screen.color(R.id.frMaxForward) != accent, 30000));
        assertFalse(screen.saveOffered());
        ControllerData.SettingsRegion saved = controller.getSettings();
        assertEquals(80f, saved.MaxForward, 0f);
        assertEquals(50f, saved.MaxReverse, 0f);
        assertEquals(100f, saved.MaxBrake, 0f);
        assertEquals(1500, saved.BrakePwmFrequency);
        assertEquals(1, controller.getResetCount());
        assertEquals(80f, EscCommunicator.getInstance().getEscSettingsData().MaxForward, 0f);
        assertEquals("80", screen.value(R.id.frMaxForward));
    }
}
