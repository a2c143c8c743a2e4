/*
 * Imports and exports controller settings as JSON files, driven by EventBus events that the
 * constructor subscribes this instance to. An import reads the file at the event's URI, parses it
 * with LoganSquare into a SettingsRegion and copies every field into the model's current settings,
 * counting how many differ from the device settings. An export creates a .txt file in a folder on
 * external storage, writes the current settings as line-broken JSON and asks the media scanner to
 * index it. Every outcome is posted as a sticky event, either a finished event or an error event
 * carrying an ERROR_TYPE.
 */
package en.ensotech.swaveapp;

import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;

import en.ensotech.swaveapp.BusEvents.ImportExportEvent;
import en.ensotech.swaveapp.Communication.ControllerData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsImporter {

    private static final String TAG = "SettingsImporter";
    /**
     * Directory under the external storage root that exports are written to; an export named
     * "race" lands at Swave ESC Settings/race.txt.
     */
    public static final String SETTINGS_FOLDER = "Swave ESC Settings";

    /**
     * Registration happens at construction, so the instance gets events as soon as it exists; this
     * class never unregisters it.
     */
    public SettingsImporter(){
        // Listen to bus events
        EventBus.getDefault().register(this);
    }

    /**
     * BACKGROUND mode runs this off the main thread when the event is posted from the UI, so file
     * reading and parsing do not block it.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onImportSettingsDataEvent(ImportExportEvent.ImportSettingsDataEvent event) {
        Log.i(TAG, "Importing settings data from file...");

        // Stays null if opening or parsing throws, and that null is what selects the error branch
        // below.
        ControllerData.SettingsRegion settingsRegion = null;
        try (InputStream inputStream = SwaveApplication.getAppContext().getContentResolver().openInputStream(event.getFileUri())) {
            settingsRegion = LoganSquare.parse(inputStream, ControllerData.SettingsRegion.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(settingsRegion != null)
            applyImportedSettings(settingsRegion);
        else {
            // The error is sticky, so a screen that subscribes after the import finished still
            // receives it.
            Log.w(TAG, "Import failed");
            EventBus.getDefault().postSticky(new ImportExportEvent.ImportExportErrorEvent(ImportExportEvent.ERROR_TYPE.IMPORT_ERROR));
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onExportSettingsDataEvent(ImportExportEvent.ExportSettingsDataEvent event) {
        Log.i(TAG, "Exporting settings data to file...");

        // MEDIA_MOUNTED means storage is present and writable; any other state reports the
        // no-storage error and writes nothing.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File path = new File(Environment.getExternalStorageDirectory(), SETTINGS_FOLDER);

            // mkdirs also creates any missing parent directories; its result is not checked here.
            if(!path.exists())
                path.mkdirs();

            File file = new File(path, event.getFileName() + ".txt");
            try {
                // createNewFile returns false when the file already exists, so an older export
                // with the same name is deleted and recreated empty before being rewritten.
                if(!file.createNewFile()) {
                    Log.i(TAG, "Attempt to overwrite existing settings file");
                    file.delete();
                    file.createNewFile();
                }
            } catch (IOException e){
                e.printStackTrace();
            }

            // Runs even if file creation threw above; exportSettingsToFile checks that the file
            // exists and posts its own errors.
            exportSettingsToFile(file);

            // Scanning makes the new file visible to other apps and over USB; the null MIME type
            // list lets the scanner infer the type from the extension.
            MediaScannerConnection.scanFile(SwaveApplication.getAppContext(), new String[]{file.toString()}, null, null);
        } else {
            Log.w(TAG, "No external storage available");
            EventBus.getDefault().postSticky(new ImportExportEvent.ImportExportErrorEvent(ImportExportEvent.ERROR_TYPE.EXPORT_ERROR_NO_STORAGE));
        }
    }

    /**
     * Applies settings imported from the specified file to controller's data model
     *
     * @param newSettings new settings data
     * */
    private void applyImportedSettings(ControllerData.SettingsRegion newSettings) {
        // Device settings are only the baseline for counting, while current settings receive every
        // imported value, so fields equal to the device still overwrite earlier unsent edits.
        ControllerData.SettingsRegion deviceSettings = Model.getInstance().getDeviceSettingsData();
        ControllerData.SettingsRegion currentSettings = Model.getInstance().getCurrentSettingsData();
        // Counts imported fields that differ from the device; if only MaxBrake and CutoffVoltage
        // differ, the finished event carries 2.
        int numberOfChanges = 0;

        // Each block copies one field and then compares it with the device value; a field added to
        // SettingsRegion needs its own block here or it is neither imported nor counted.
        currentSettings.MotorMode = newSettings.MotorMode;
        if(deviceSettings.MotorMode != newSettings.MotorMode)
            numberOfChanges++;

        currentSettings.RotationDirection = newSettings.RotationDirection;
        if(deviceSettings.RotationDirection != newSettings.RotationDirection)
            numberOfChanges++;

        currentSettings.MotorPwmFrequency = newSettings.MotorPwmFrequency;
        if(deviceSettings.MotorPwmFrequency != newSettings.MotorPwmFrequency)
            numberOfChanges++;

        currentSettings.BrakePwmFrequency = newSettings.BrakePwmFrequency;
        if(deviceSettings.BrakePwmFrequency != newSettings.BrakePwmFrequency)
            numberOfChanges++;

        currentSettings.MaxForward = newSettings.MaxForward;
        if(deviceSettings.MaxForward != newSettings.MaxForward)
            numberOfChanges++;

        currentSettings.MaxReverse = newSettings.MaxReverse;
        if(deviceSettings.MaxReverse != newSettings.MaxReverse)
            numberOfChanges++;

        currentSettings.MaxBrake = newSettings.MaxBrake;
        if(deviceSettings.MaxBrake != newSettings.MaxBrake)
            numberOfChanges++;

        currentSettings.ThrottleBandGap = newSettings.ThrottleBandGap;
        if(deviceSettings.ThrottleBandGap != newSettings.ThrottleBandGap)
            numberOfChanges++;

        currentSettings.DragBrake = newSettings.DragBrake;
        if(deviceSettings.DragBrake != newSettings.DragBrake)
            numberOfChanges++;

        currentSettings.InitialBrake = newSettings.InitialBrake;
        if(deviceSettings.InitialBrake != newSettings.InitialBrake)
            numberOfChanges++;

        currentSettings.Punch1 = newSettings.Punch1;
        if(deviceSettings.Punch1 != newSettings.Punch1)
            numberOfChanges++;

        currentSettings.Punch2 = newSettings.Punch2;
        if(deviceSettings.Punch2 != newSettings.Punch2)
            numberOfChanges++;

        currentSettings.PunchSwitch = newSettings.PunchSwitch;
        if(deviceSettings.PunchSwitch != newSettings.PunchSwitch)
            numberOfChanges++;

        currentSettings.ProtectionOffTimeout = newSettings.ProtectionOffTimeout;
        if(deviceSettings.ProtectionOffTimeout != newSettings.ProtectionOffTimeout)
            numberOfChanges++;

        currentSettings.ProtectionMinVoltage = newSettings.ProtectionMinVoltage;
        if(deviceSettings.ProtectionMinVoltage != newSettings.ProtectionMinVoltage)
            numberOfChanges++;

        currentSettings.ProtectionMaxTemperature = newSettings.ProtectionMaxTemperature;
        if(deviceSettings.ProtectionMaxTemperature != newSettings.ProtectionMaxTemperature)
            numberOfChanges++;

        currentSettings.ProtectionLimit = newSettings.ProtectionLimit;
        if(deviceSettings.ProtectionLimit != newSettings.ProtectionLimit)
            numberOfChanges++;

        currentSettings.CutoffTimeout = newSettings.CutoffTimeout;
        if(deviceSettings.CutoffTimeout != newSettings.CutoffTimeout)
            numberOfChanges++;

        currentSettings.CutoffVoltage = newSettings.CutoffVoltage;
        if(deviceSettings.CutoffVoltage != newSettings.CutoffVoltage)
            numberOfChanges++;

        currentSettings.CutoffLimit = newSettings.CutoffLimit;
        if(deviceSettings.CutoffLimit != newSettings.CutoffLimit)
            numberOfChanges++;

        currentSettings.BoostTimingAdvance = newSettings.BoostTimingAdvance;
        if(deviceSettings.BoostTimingAdvance != newSettings.BoostTimingAdvance)
            numberOfChanges++;

        currentSettings.BoostSpeed = newSettings.BoostSpeed;
        if(deviceSettings.BoostSpeed != newSettings.BoostSpeed)
            numberOfChanges++;

        currentSettings.BoostStart = newSettings.BoostStart;
        if(deviceSettings.BoostStart != newSettings.BoostStart)
            numberOfChanges++;

        currentSettings.TurboTimingAdvance = newSettings.TurboTimingAdvance;
        if(deviceSettings.TurboTimingAdvance != newSettings.TurboTimingAdvance)
            numberOfChanges++;

        currentSettings.TurboDelay = newSettings.TurboDelay;
        if(deviceSettings.TurboDelay != newSettings.TurboDelay)
            numberOfChanges++;

        currentSettings.TurboEngage = newSettings.TurboEngage;
        if(deviceSettings.TurboEngage != newSettings.TurboEngage)
            numberOfChanges++;

        currentSettings.TurboDisengage = newSettings.TurboDisengage;
        if(deviceSettings.TurboDisengage != newSettings.TurboDisengage)
            numberOfChanges++;

        currentSettings.IdleSwitchOffDelay = newSettings.IdleSwitchOffDelay;
        if(deviceSettings.IdleSwitchOffDelay != newSettings.IdleSwitchOffDelay)
            numberOfChanges++;

        currentSettings.TemperatureUnits = newSettings.TemperatureUnits;
        if(deviceSettings.TemperatureUnits != newSettings.TemperatureUnits)
            numberOfChanges++;

        Log.i(TAG, "Import succeeded");
        // Posted only after every field has been copied, so subscribers see the complete imported
        // state together with the change count.
        EventBus.getDefault().postSticky(new ImportExportEvent.ImportSettingsFinishedEvent(numberOfChanges));
    }

    /**
     * Exports current controller settings to the specified file
     *
     * @param file file to export to
     * */
    private void exportSettingsToFile(File file) {
        // The export is skipped with a no-file error when creation in the caller failed.
        if(file.exists()) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);

                // Exports the current settings rather than the device ones, so edits not yet sent
                // to the controller are included.
                ControllerData.SettingsRegion settingsRegion = Model.getInstance().getCurrentSettingsData();
                String settingsRegionJSON = LoganSquare.serialize(settingsRegion);

                // Returns string without new line delimiter
                settingsRegionJSON = settingsRegionJSON.replace(",", ",\n");
                // LoganSquare yields one line, so {"a":1,"b":2} becomes "{", "a":1,", "b":2" and
                // "}" on separate lines.
                settingsRegionJSON = settingsRegionJSON.replace("{", "{\n");
                settingsRegionJSON = settingsRegionJSON.replace("}", "\n}");

                outputStreamWriter.append(settingsRegionJSON);
                // The writer sits outside the try-with-resources list, so this close is what
                // flushes its buffered text into the file before success is reported.
                outputStreamWriter.close();

                Log.i(TAG, "Export succeeded");
                EventBus.getDefault().postSticky(new ImportExportEvent.ExportSettingsFinishedEvent());
            } catch (IOException e) {
                e.printStackTrace();
                // An I/O failure while opening or writing reports the generic export error rather
                // than the no-file one.
                EventBus.getDefault().postSticky(new ImportExportEvent.ImportExportErrorEvent(ImportExportEvent.ERROR_TYPE.EXPORT_ERROR));
            }
        } else {
            Log.w(TAG, "File not exist");
            EventBus.getDefault().postSticky(new ImportExportEvent.ImportExportErrorEvent(ImportExportEvent.ERROR_TYPE.EXPORT_ERROR_NO_FILE));
        }
    }
}
