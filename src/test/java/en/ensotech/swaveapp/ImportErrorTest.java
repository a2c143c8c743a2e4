/*
 * Checks that importing a truncated JSON settings file shows the import error toast and leaves the
 * working settings as they were. The settings are captured as Gson JSON before the import and
 * compared as JSON after it, so a change to any field shows up.
 */
package en.ensotech.swaveapp;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.google.gson.Gson;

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
public class ImportErrorTest {

    @Test
    public void aMalformedFileReportsAnImportErrorAndKeepsTheWorkingSettings() throws Exception {
        MainActivity activity = ConnectedMain.start().get();
        // A JSON snapshot rather than a reference, so changes made to the live object later show
        // up in the comparison.
        String before = new Gson().toJson(EscCommunicator.getInstance().getCurrentSettings());
        File file = new File(activity.getFilesDir(), "broken.json");
        // The text ends inside the Punch1 array, so it cannot be parsed; its valid MaxBrake field
        // must still not reach the working settings.
        Files.write(file.toPath(), "{\"MaxBrake\": 42.0, \"Punch1\": [".getBytes(StandardCharsets.UTF_8));

        ConnectedMain.importFile(activity, Uri.fromFile(file));
        // Waits for any toast first, then checks its text, so a wrong message fails with a visible
        // difference.
        ConnectedMain.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.message_import_error), ShadowToast.getTextOfLatestToast());
        assertEquals(before, new Gson().toJson(EscCommunicator.getInstance().getCurrentSettings()));
    }
}
