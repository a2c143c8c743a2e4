/*
 * Holds the app's working copy of controller settings and loads or saves it as JSON in answer to
 * EventBus import and export requests. Import reads a bundled raw resource or a content URI and
 * parses it with Gson. It then copies every field into mCurrentSettings and counts how many differ
 * from the settings EscCommunicator last read from the controller. Export writes mCurrentSettings
 * to a content URI with line breaks added around braces and commas. Both handlers run off the main
 * thread and report their outcome as sticky finished or error events.
 */
package en.ensotech.swaveapp.Managers;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import en.ensotech.swaveapp.BusEvents.ImportExportEvent.ExportSettingsFinishedEvent;
import en.ensotech.swaveapp.BusEvents.ImportExportEvent.ExportSettingsToFileEvent;
import en.ensotech.swaveapp.BusEvents.ImportExportEvent.IMPORT_SOURCE;
import en.ensotech.swaveapp.BusEvents.ImportExportEvent.ImportExportErrorEvent;
import en.ensotech.swaveapp.BusEvents.ImportExportEvent.ImportSettingsFinishedEvent;
import en.ensotech.swaveapp.BusEvents.ImportExportEvent.ImportSettingsFromFileEvent;
import en.ensotech.swaveapp.Communication.ControllerData.SettingsRegion;
import en.ensotech.swaveapp.EscCommunicator;
import en.ensotech.swaveapp.SwaveApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static en.ensotech.swaveapp.BusEvents.ImportExportEvent.ERROR_TYPE.EXPORT_ERROR;
import static en.ensotech.swaveapp.BusEvents.ImportExportEvent.ERROR_TYPE.IMPORT_ERROR;

public class SettingsManager {

    private static final String TAG = "SettingsManager";
    /**
     * Working copy that imports change field by field in place. getCurrentSettings returns this
     * same instance, so objects handed out earlier also reflect later imports and resets.
     */
    private SettingsRegion mCurrentSettings = new SettingsRegion();

    public SettingsManager() {
        EventBus.getDefault().register(this);
    }

    /******************* Getters **************************/

    public SettingsRegion getCurrentSettings() {
        return mCurrentSettings;
    }

    /******************* Methods **************************/

    public void resetCurrentSettings() {
        // Resets in place, keeping the instance that callers already hold.
        mCurrentSettings.resetToDefault();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onImportSettingsFromFileEvent(ImportSettingsFromFileEvent event) {

        Log.i(TAG, "Start importing settings data...");

        SettingsRegion importedSettings = null;
        // With a URI the file is read through the content resolver; without one, the event's
        // preset id is used as a raw resource id.
        IMPORT_SOURCE importSource = event.getUri() != null ?
                IMPORT_SOURCE.EXTERNAL_FILE : IMPORT_SOURCE.INTERNAL_FILE;

        try {

            Context context = SwaveApplication.getAppContext();
            InputStream inputStream = null;

            switch (importSource) {

                case INTERNAL_FILE:
                    inputStream = context.getResources().openRawResource(event.getPresetId());
                    break;

                case EXTERNAL_FILE:
                    inputStream = context.getContentResolver().openInputStream(event.getUri());
                    break;
            }

            // importedSettings stays null if no stream was opened or the file could not be read or
            // parsed. These cases are reported below as an IMPORT_ERROR with the source.
            if (inputStream != null) {

                // Bytes are decoded with the platform default charset.
                Reader reader = new InputStreamReader(inputStream);
                // The finally closes the reader and the stream even when Gson throws, and a
                // JsonParseException then still reaches the outer catch.
                try {
                    importedSettings = (new Gson()).fromJson(new JsonReader(reader),
                            SettingsRegion.class);
                } finally {
                    reader.close();
                    inputStream.close();
                }
            }

        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        }

        if (importedSettings == null) {

            Log.w(TAG, "Settings data import failed: can't read input stream");

            EventBus.getDefault().postSticky(
                    new ImportExportErrorEvent(IMPORT_ERROR, importSource));
            return;
        }

        // The count is taken against the controller's settings, not the previous working copy, so
        // it tells how many imported values differ from what the controller holds.
        int changedCount = applyImportedSettings(importedSettings);

        Log.i(TAG, "Settings data import succeeded");

        EventBus.getDefault().postSticky(
                new ImportSettingsFinishedEvent(importSource, changedCount));
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onExportSettingsToFileEvent(ExportSettingsToFileEvent event) {

        Log.i(TAG, "Start exporting settings data...");

        Context context = SwaveApplication.getAppContext();

        try {

            // A null stream is reported as an export error below, while an IOException thrown
            // here, such as FileNotFoundException for a URI that cannot be opened, goes to the
            // catch.
            OutputStream outputStream = context.getContentResolver()
                    .openOutputStream(event.getUri());

            if (outputStream == null) {

                Log.w(TAG, "Settings data export failed: can't open output stream");

                EventBus.getDefault().postSticky(
                        new ImportExportErrorEvent(EXPORT_ERROR));
                return;
            }

            OutputStreamWriter writer = new OutputStreamWriter(outputStream);
            // Gson writes the object on one line, and the replacements below add line breaks. For
            // example, {"a":1,"b":2} becomes the four lines {, "a":1,, "b":2 and }. Each replace
            // acts on every occurrence, including any inside string values.
            String settingsText = new Gson().toJson(mCurrentSettings);
            settingsText = settingsText.replace(",", ",\n");
            settingsText = settingsText.replace("{", "{\n");
            settingsText = settingsText.replace("}", "\n}");

            try {
                // Closing the writer flushes its buffered characters into outputStream. The
                // finally closes the stream even if writing fails, and the IOException then goes
                // to the catch below.
                writer.append(settingsText);
                writer.close();
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            Log.i(TAG, "Settings data export succeeded");

            EventBus.getDefault().postSticky(new ExportSettingsFinishedEvent());

        } catch (IOException e) {

            e.printStackTrace();

            Log.w(TAG, "Settings data export failed: can't write to file");

            EventBus.getDefault().postSticky(
                    new ImportExportErrorEvent(EXPORT_ERROR));
        }
    }

    /******************* Private Methods **************************/

    private int applyImportedSettings(SettingsRegion importedSettings) {

        // Copies all 28 fields of the imported settings into mCurrentSettings and returns how many
        // differ from escSettings, the controller's values. For example, a file that matches the
        // controller except for MaxBrake and PowerMode still overwrites every field but returns 2.
        // A field added to SettingsRegion needs its own copy-and-compare pair here, or imports
        // leave it unchanged and uncounted.
        int changedCount = 0;
        // Read once and only compared against; this method does not change the controller's
        // settings object.
        SettingsRegion escSettings =
                EscCommunicator.getInstance().getEscSettingsData();

        mCurrentSettings.MotorMode = importedSettings.MotorMode;
        if (escSettings.MotorMode != importedSettings.MotorMode)
            changedCount++;

        mCurrentSettings.RotationDirection = importedSettings.RotationDirection;
        if (escSettings.RotationDirection != importedSettings.RotationDirection)
            changedCount++;

        mCurrentSettings.MotorPwmFrequency = importedSettings.MotorPwmFrequency;
        if (escSettings.MotorPwmFrequency != importedSettings.MotorPwmFrequency)
            changedCount++;

        mCurrentSettings.BrakePwmFrequency = importedSettings.BrakePwmFrequency;
        if (escSettings.BrakePwmFrequency != importedSettings.BrakePwmFrequency)
            changedCount++;

        mCurrentSettings.MaxForward = importedSettings.MaxForward;
        if (escSettings.MaxForward != importedSettings.MaxForward)
            changedCount++;

        mCurrentSettings.MaxReverse = importedSettings.MaxReverse;
        if (escSettings.MaxReverse != importedSettings.MaxReverse)
            changedCount++;

        mCurrentSettings.MaxBrake = importedSettings.MaxBrake;
        if (escSettings.MaxBrake != importedSettings.MaxBrake)
            changedCount++;

        mCurrentSettings.ThrottleBandGap = importedSettings.ThrottleBandGap;
        if (escSettings.ThrottleBandGap != importedSettings.ThrottleBandGap)
            changedCount++;

        mCurrentSettings.DragBrake = importedSettings.DragBrake;
        if (escSettings.DragBrake != importedSettings.DragBrake)
            changedCount++;

        mCurrentSettings.InitialBrake = importedSettings.InitialBrake;
        if (escSettings.InitialBrake != importedSettings.InitialBrake)
            changedCount++;

        mCurrentSettings.Punch1 = importedSettings.Punch1;
        if (escSettings.Punch1 != importedSettings.Punch1)
            changedCount++;

        mCurrentSettings.Punch2 = importedSettings.Punch2;
        if (escSettings.Punch2 != importedSettings.Punch2)
            changedCount++;

        mCurrentSettings.PunchSwitch = importedSettings.PunchSwitch;
        if (escSettings.PunchSwitch != importedSettings.PunchSwitch)
            changedCount++;

        mCurrentSettings.ProtectionOffTimeout = importedSettings.ProtectionOffTimeout;
        if (escSettings.ProtectionOffTimeout != importedSettings.ProtectionOffTimeout)
            changedCount++;

        mCurrentSettings.ProtectionMinVoltage = importedSettings.ProtectionMinVoltage;
        if (escSettings.ProtectionMinVoltage != importedSettings.ProtectionMinVoltage)
            changedCount++;

        mCurrentSettings.ProtectionMaxTemperature = importedSettings.ProtectionMaxTemperature;
        if (escSettings.ProtectionMaxTemperature != importedSettings.ProtectionMaxTemperature)
            changedCount++;

        mCurrentSettings.ProtectionLimit = importedSettings.ProtectionLimit;
        if (escSettings.ProtectionLimit != importedSettings.ProtectionLimit)
            changedCount++;

        mCurrentSettings.CutoffTimeout = importedSettings.CutoffTimeout;
        if (escSettings.CutoffTimeout != importedSettings.CutoffTimeout)
            changedCount++;

        mCurrentSettings.CutoffVoltage = importedSettings.CutoffVoltage;
        if (escSettings.CutoffVoltage != importedSettings.CutoffVoltage)
            changedCount++;

        mCurrentSettings.CutoffLimit = importedSettings.CutoffLimit;
        if (escSettings.CutoffLimit != importedSettings.CutoffLimit)
            changedCount++;

        mCurrentSettings.BoostTimingAdvance = importedSettings.BoostTimingAdvance;
        if (escSettings.BoostTimingAdvance != importedSettings.BoostTimingAdvance)
            changedCount++;

        mCurrentSettings.BoostSpeed = importedSettings.BoostSpeed;
        if (escSettings.BoostSpeed != importedSettings.BoostSpeed)
            changedCount++;

        mCurrentSettings.BoostStart = importedSettings.BoostStart;
        if (escSettings.BoostStart != importedSettings.BoostStart)
            changedCount++;

        mCurrentSettings.TurboTimingAdvance = importedSettings.TurboTimingAdvance;
        if (escSettings.TurboTimingAdvance != importedSettings.TurboTimingAdvance)
            changedCount++;

        mCurrentSettings.TurboDelay = importedSettings.TurboDelay;
        if (escSettings.TurboDelay != importedSettings.TurboDelay)
            changedCount++;

        mCurrentSettings.TurboEngage = importedSettings.TurboEngage;
        if (escSettings.TurboEngage != importedSettings.TurboEngage)
            changedCount++;

        mCurrentSettings.TurboDisengage = importedSettings.TurboDisengage;
        if (escSettings.TurboDisengage != importedSettings.TurboDisengage)
            changedCount++;

        mCurrentSettings.PowerMode = importedSettings.PowerMode;
        if (escSettings.PowerMode != importedSettings.PowerMode)
            changedCount++;

        // Ranges from 0, when every field matches the controller, up to 28.
        return changedCount;
    }
}
