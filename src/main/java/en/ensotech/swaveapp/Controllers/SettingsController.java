package en.ensotech.swaveapp.Controllers;

import android.content.Context;
import android.net.Uri;

import en.ensotech.swaveapp.BusEvents.ImportExportEvent;
import en.ensotech.swaveapp.SwaveApplication;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton facade for importing and exporting settings. It only posts requests on the default
 * EventBus; SettingsManager does the reading and writing.
 */
public class SettingsController {
    private static final String SETTINGS_FILE_EXTENSION = ".json";

    private static SettingsController instance;

    public static SettingsController getInstance() {
        if (instance == null)
            instance = new SettingsController();
        return instance;
    }

    private SettingsController() {
    }

    public void importSettingsFromFile(Uri uri) {
        EventBus.getDefault().post(new ImportExportEvent.ImportSettingsFromFileEvent(uri));
    }

    public void importSettingsFromPreset(int presetId) {
        EventBus.getDefault().post(new ImportExportEvent.ImportSettingsFromFileEvent(presetId));
    }

    /**
     * The file goes to the app's folder on the shared storage, or to its internal folder where
     * there is no shared storage.
     */
    public void exportSettingsToFile(String name) {
        Context context = SwaveApplication.getAppContext();
        File folder = context.getExternalFilesDir(null);
        if (folder == null)
            folder = context.getFilesDir();
        Uri uri = Uri.fromFile(new File(folder, name + SETTINGS_FILE_EXTENSION));
        EventBus.getDefault().post(new ImportExportEvent.ExportSettingsToFileEvent(uri));
    }
}
