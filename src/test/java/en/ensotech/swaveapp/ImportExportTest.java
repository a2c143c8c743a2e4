/*
 * Round-trips the working settings through an export file and back through an import. The test
 * edits two fields of the live settings object, snapshots it as JSON, exports under a name padded
 * with spaces, and checks the file and the toast. It then shows that a blank name keeps the dialog
 * open with an error and writes nothing. Finally it changes the same fields, imports the file, and
 * expects the object to match the snapshot, the row to repaint and the save item to show.
 */
package en.ensotech.swaveapp;

import static en.ensotech.swaveapp.ConnectedMain.idle;
import static en.ensotech.swaveapp.ConnectedMain.pick;
import static en.ensotech.swaveapp.ConnectedMain.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.stand.ShadowPhoneFeatures;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class})
public class ImportExportTest {
    // The export dialog fragment is looked up by this tag, so it must match the tag the app shows
    // it under.
    private static final String EXPORT_TAG = "ExportSettingsDialogFragmentTag";

    @Test
    public void anExportedFileHoldsTheWorkingSettingsAndImportsBackToTheSameValues() throws Exception {
        MainActivity activity = ConnectedMain.start().get();
        ControllerData.SettingsRegion working = EscCommunicator.getInstance().getCurrentSettings();
        working.MaxBrake = 42.0f;
        working.MotorMode = ControllerData.MOTOR_MODE.FORWARD_REVERSE;
        // Snapshot of the edited values that the import must restore.
        String exported = new Gson().toJson(working);

        View dialog = openExportDialog(activity);
        ((TextView) dialog.findViewById(R.id.etExportSettingsName)).setText(" race ");
        dialog.findViewById(R.id.btnApply).performClick();
        // The name was entered as " race ", yet the file is expected as race.json, so the test
        // requires the name to be trimmed.
        File file = new File(activity.getExternalFilesDir(null), "race.json");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.message_settings_exported), ShadowToast.getTextOfLatestToast());
        // A successful export closes its dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(EXPORT_TAG));
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Gson writes the float as 42.0 and the enum by its constant name.
        assertTrue(json, json.contains("\"MaxBrake\":42.0") && json.contains("\"FORWARD_REVERSE\""));

        // A later export dialog stays open, and refuses a blank name
        dialog = openExportDialog(activity);
        ((TextView) dialog.findViewById(R.id.etExportSettingsName)).setText("   ");
        dialog.findViewById(R.id.btnApply).performClick();
        // Lets queued work run so the error or any dismissal has happened before the checks.
        idle();
        assertNotNull(((TextInputLayout) dialog.findViewById(R.id.ilExportSettingsName)).getError());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(EXPORT_TAG));
        // The directory still holds only the one file from the first export.
        assertEquals(1, file.getParentFile().list().length);

        // Different values, so the import has something to overwrite.
        working.MaxBrake = 7.0f;
        working.MotorMode = ControllerData.MOTOR_MODE.FORWARD_BRAKE;
        ConnectedMain.importFile(activity, Uri.fromFile(file));
        // The rows repaint once the whole file is applied
        waitFor(() -> "42".equals(ConnectedMain.rowText(activity, R.id.frMaxBrake)));
        // working is the object fetched before the export, so equal JSON means the import wrote
        // into that same object field by field.
        assertEquals(exported, new Gson().toJson(working));
        assertEquals("42", ConnectedMain.rowText(activity, R.id.frMaxBrake));
        // The import counts as a change still to be saved, so the save item must be visible.
        assertTrue(ConnectedMain.menu(activity).findItem(R.id.extra_save_settings).isVisible());
    }

    private static View openExportDialog(MainActivity activity) {
        pick(activity, R.id.extra_export_settings);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(EXPORT_TAG);
        // Fails with this message if the dialog was dismissed right after opening.
        assertNotNull("the export dialog closed at once", fragment);
        // The decor view of the dialog's window, so its fields can be found by id.
        return fragment.getDialog().getWindow().getDecorView();
    }
}
