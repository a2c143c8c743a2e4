/*
 * Applies a preset from the presets dialog and checks the settings it changes. The test opens the
 * dialog and finds its RecyclerView by walking the dialog's view tree. It clicks the third row,
 * recreates the activity while the confirmation is shown, then confirms it. It waits until the
 * drag brake row repaints before checking the working settings and the save item.
 */
package en.ensotech.swaveapp;

import static en.ensotech.swaveapp.ConnectedMain.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.Fragments.PresetsDialogFragment;
import en.ensotech.swaveapp.stand.ShadowPhoneFeatures;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class})
public class PresetsTest {

    @Test
    public void aConfirmedPresetChangesTheRowsItSets() {
        ActivityController<MainActivity> main = ConnectedMain.start();
        MainActivity activity = main.get();
        // Drag brake starts at 0, so the later value of 8 can only come from the preset.
        assertEquals("0", ConnectedMain.rowText(activity, R.id.frDragBrake));
        ConnectedMain.pick(activity, R.id.extra_apply_preset);
        RecyclerView list = null;
        // The dialog fragment is found by type; if none is attached, list stays null and the next
        // line fails.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof PresetsDialogFragment)
                list = findList(((PresetsDialogFragment) fragment).getDialog().getWindow().getDecorView());
        // Four presets in the list.
        assertEquals(4, list.getAdapter().getItemCount());
        // Position 2 is the third row, 4WD touring; it must already be laid out or the view holder
        // is null.
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(activity.getString(R.string.preset_category_4wd_touring),
                ((TextView) row.findViewById(R.id.tvPresetCategoryView)).getText().toString());
        row.performClick();
        idle();

        // The chosen preset outlives a rotation while its confirmation is shown
        main.recreate();
        // Recreation replaces the activity, so the new instance is fetched and the old one is no
        // longer used.
        activity = main.get();
        idle();
        // The confirmation must survive recreation and still carry the chosen preset.
        ConnectedMain.clickOk(activity, Constants.TAG_PRESET_REQUEST_DIALOG);
        // The rows repaint once the whole preset is applied
        MainActivity shown = activity;
        // shown is effectively final so the lambda can capture it; activity was reassigned above.
        ConnectedMain.waitFor(() -> "8".equals(ConnectedMain.rowText(shown, R.id.frDragBrake)));
        ControllerData.SettingsRegion working = EscCommunicator.getInstance().getCurrentSettings();
        // A delta of 0, so the preset values must match exactly.
        assertEquals(8.0f, working.DragBrake, 0);
        assertEquals(105.0f, working.ProtectionMaxTemperature, 0);
        assertTrue(ConnectedMain.menu(activity).findItem(R.id.extra_save_settings).isVisible());
    }

    // Depth-first search that returns the first RecyclerView in the tree, or null when there is
    // none.
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
