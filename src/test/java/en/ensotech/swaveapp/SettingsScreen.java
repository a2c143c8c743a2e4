/*
 * Wraps a set-up MainActivity so settings tests read rows and drive the editor dialog only through
 * views. connected bonds a BleControllerLink and waits until the rows show the controller's
 * values; open detects the new dialog by comparing ShadowDialog's latest dialog before and after
 * the tap; type and choose build on open and idle the main looper after their button.
 */
package en.ensotech.swaveapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import en.ensotech.swaveapp.Controllers.ServiceController;
import en.ensotech.swaveapp.stand.BleControllerLink;
import en.ensotech.swaveapp.stand.ControllerStandIn;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: the main screen's settings rows and the editor dialog a row opens, used as a user
 * does (tap, type or choose, Apply or Cancel).
 */
final class SettingsScreen {
    /**
     * Each instance builds and sets up its own MainActivity when constructed.
     */
    final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** The main screen connected to the controller over BLE, once the rows show its settings. */
    static SettingsScreen connected(ControllerStandIn controller) {
        BleControllerLink link = BleControllerLink.attach(controller).bonded();
        SettingsScreen screen = new SettingsScreen();
        ServiceController.getInstance().connectToBleDevice(link.getAddress());
        // The motor PWM row is the readiness mark: once it shows the controller's value in the
        // app's own formatting, the settings read has reached the screen.
        String pwm = Formatter.intToString(controller.getSettings().MotorPwmFrequency);
        assertTrue(ShadowServiceHost.idleUntil(() -> screen.menu().findItem(R.id.extra_load_settings).isVisible()
                && screen.value(R.id.frMotorPwmFrequency).equals(pwm), 30000));
        return screen;
    }

    Menu menu() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    boolean saveOffered() {
        return menu().findItem(R.id.extra_save_settings).isVisible();
    }

    void showPage(int drawerItemId) {
        ((NavigationView) main.findViewById(R.id.nvDrawer)).getMenu().performIdentifierAction(drawerItemId, 0);
        idle();
    }

    /**
     * Returns the text as displayed, so it carries the screen's rounding: a stored 49.5 reads as
     * "50".
     */
    String value(int rowId) {
        return text(main.findViewById(rowId), R.id.tvCustomNumber);
    }

    int color(int rowId) {
        return ((TextView) main.findViewById(rowId).findViewById(R.id.tvCustomNumber)).getCurrentTextColor();
    }

    /** Taps the row and returns its editor once its tabs are up. */
    Dialog open(int rowId) {
        // Comparing with the dialog shown before the tap proves a new dialog opened rather than an
        // earlier one still reported as latest.
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(rowId).findViewById(R.id.ltCustomNumber).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != before && dialog.isShowing());
        assertTrue(((TabLayout) dialog.findViewById(R.id.tlTabs)).getTabCount() > 0);
        return dialog;
    }

    void type(int rowId, String value, int buttonId) {
        Dialog dialog = open(rowId);
        ((EditText) dialog.findViewById(R.id.etValue)).setText(value);
        dialog.findViewById(buttonId).performClick();
        idle();
    }

    void choose(int rowId, int value) {
        Dialog dialog = open(rowId);
        RadioGroup group = dialog.findViewById(R.id.rgValues);
        for (int i = 0; i < group.getChildCount(); i++) {
            // Buttons carry their value as a tag; the boxed int must equal it, and if no tag
            // matches nothing is clicked before Apply.
            if (group.getChildAt(i).getTag(R.id.tag_radio_button_value).equals(value)) group.getChildAt(i).performClick();
        }
        dialog.findViewById(R.id.btnApply).performClick();
        idle();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Runs all work queued on the main looper, so posted click handling and dialog changes
        // finish before the next read.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
