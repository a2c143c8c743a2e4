/*
 * Serves as a single shared entry point that screens call to control communication and edit
 * controller settings. Service control and settings load, save, import and export are not done
 * here: each request is posted as an event on the default EventBus for its subscribers to handle.
 * Setting edits instead write straight into the SettingsRegion object returned by Model's
 * getCurrentSettingsData, and post nothing. Creating the instance posts a start-service event, so
 * the first getInstance call also starts the service.
 */
package en.ensotech.swaveapp;

import android.net.Uri;

import en.ensotech.swaveapp.BusEvents.ControllerDataUpdatingEvent;
import en.ensotech.swaveapp.BusEvents.ImportExportEvent;
import en.ensotech.swaveapp.BusEvents.ServiceControlEvent;
import en.ensotech.swaveapp.Communication.ControllerData;

import org.greenrobot.eventbus.EventBus;

public class CommunicationController {
    /**
     * Stays null until the first getInstance call, then holds the one object for the rest of the
     * process.
     */
    private static CommunicationController instance = null;

    /**
     * The first call builds the controller, which also posts START_SERVICE. Every later call
     * returns that same object without posting anything.
     */
    public static CommunicationController getInstance(){
        if(instance == null) {
            instance = new CommunicationController();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get a controller. Posting START_SERVICE here
     * means the service is requested as soon as the controller first exists, before any caller
     * asks for it.
     */
    private CommunicationController(){        
        startService();
    }

    // Service control

    public void startService() {
        // The event goes only to subscribers registered for ServiceControlEvent. If none is
        // registered when it is posted, EventBus by default just reports a NoSubscriberEvent, and
        // the request is not retried.
        EventBus.getDefault().post(new ServiceControlEvent(ServiceControlEvent.CONTROL_ACTION.START_SERVICE));
    }

    /**
     * Same delivery path as startService, with the PAUSE_SERVICE action.
     */
    public void pauseService() {
        EventBus.getDefault().post(new ServiceControlEvent(ServiceControlEvent.CONTROL_ACTION.PAUSE_SERVICE));
    }

    public void checkDeviceConnection() {
        // This only posts a request. Any result of the check must reach callers through whatever
        // the subscriber does, since this method returns nothing.
        EventBus.getDefault().post(new ServiceControlEvent(ServiceControlEvent.CONTROL_ACTION.CHECK_DEVICE_CONNECTION));
    }

    public void closeDeviceConnection() {
        // Posts CLOSE_DEVICE_CONNECTION through the same bus as the other service actions.
        EventBus.getDefault().post(new ServiceControlEvent(ServiceControlEvent.CONTROL_ACTION.CLOSE_DEVICE_CONNECTION));
    }

    // Settings editing

    public void updateMotorMode(ControllerData.MOTOR_MODE motorMode) {
        // Each update method asks Model for the current settings object on every call rather than
        // keeping a reference. Edits therefore go to whichever object Model returns at that moment
        // and change it in place.
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        // Nothing is posted and no range is checked. The new value sits in the settings object
        // until a later event, such as the save request, is handled.
        settingsData.MotorMode = motorMode;
    }

    public void updateRotationDirection(ControllerData.ROTATION_DIRECTION rotationDirection) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.RotationDirection = rotationDirection;
    }

    public void updateMotorPwmFrequency(int motorPwmFrequency) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        // The int is stored as given, so zero or negative frequencies are not rejected here.
        settingsData.MotorPwmFrequency = motorPwmFrequency;
    }

    public void updateBrakePwmFrequency(int brakePwmFrequency) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.BrakePwmFrequency = brakePwmFrequency;
    }

    public void updateMaxForward(float maxForward) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        // Float limits are stored unchanged, so out-of-range values and NaN are kept as they are.
        settingsData.MaxForward = maxForward;
    }

    public void updateMaxReverse(float maxReverse) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.MaxReverse = maxReverse;
    }

    public void updateMaxBrake(float maxBrake) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.MaxBrake = maxBrake;
    }

    public void updateThrottleBandGap(float throttleBandGap) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.ThrottleBandGap = throttleBandGap;
    }

    public void updateDragBrake(float dragBrake) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.DragBrake = dragBrake;
    }

    public void updateInitialBrake(float initialBrake) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.InitialBrake = initialBrake;
    }

    public void updatePunch1(float punch1) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.Punch1 = punch1;
    }

    public void updatePunch2(float punch2) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.Punch2 = punch2;
    }

    public void updatePunchSwitch(float punchSwitch) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.PunchSwitch = punchSwitch;
    }

    public void updateProtectionOffTimeout(int protectionOffTimeout) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        // Timeouts and delays are plain ints. This method applies no unit conversion or bounds.
        settingsData.ProtectionOffTimeout = protectionOffTimeout;
    }

    public void updateProtectionMinVoltage(float protectionMinVoltage) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.ProtectionMinVoltage = protectionMinVoltage;
    }

    public void updateProtectionMaxTemperature(float protectionMaxTemperature) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.ProtectionMaxTemperature = protectionMaxTemperature;
    }

    public void updateProtectionLimit(float protectionLimit) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.ProtectionLimit = protectionLimit;
    }

    public void updateCutoffTimeout(int cutoffTimeout) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.CutoffTimeout = cutoffTimeout;
    }

    public void updateCutoffVoltage(float cutoffVoltage) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.CutoffVoltage = cutoffVoltage;
    }

    public void updateCutoffLimit(float cutoffLimit) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.CutoffLimit = cutoffLimit;
    }

    public void updateBoostTimingAdvance(float boostTimingAdvance) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.BoostTimingAdvance = boostTimingAdvance;
    }

    public void updateBoostSpeed(float boostSpeed) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.BoostSpeed = boostSpeed;
    }

    public void updateBoostStart(float boostStart) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.BoostStart = boostStart;
    }

    public void updateTurboTimingAdvance(float turboTimingAdvance) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.TurboTimingAdvance = turboTimingAdvance;
    }

    public void updateTurboDelay(int turboDelay) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.TurboDelay = turboDelay;
    }

    public void updateTurboEngage(float turboEngage) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.TurboEngage = turboEngage;
    }

    public void updateTurboDisengage(float turboDisengage) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.TurboDisengage = turboDisengage;
    }

    public void updateIdleSwitchOffDelay(int idleSwitchOffDelay) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        settingsData.IdleSwitchOffDelay = idleSwitchOffDelay;
    }

    public void updateTemperatureUnits(ControllerData.TEMPERATURE_UNITS temperatureUnits) {
        ControllerData.SettingsRegion settingsData = Model.getInstance().getCurrentSettingsData();
        // The enum is assigned directly, so a null argument is stored as null.
        settingsData.TemperatureUnits = temperatureUnits;
    }

    // Other settings controls

    public void reloadSettings() {
        // Asks subscribers to load the settings. This class neither waits for the load nor reads
        // its result.
        EventBus.getDefault().post(new ControllerDataUpdatingEvent.LoadSettingsDataEvent());
    }

    public void saveSettings() {
        // The event carries no settings object, so whatever handles it cannot get the edited
        // values from the event itself.
        EventBus.getDefault().post(new ControllerDataUpdatingEvent.SaveSettingsDataEvent());
    }

    public void importSettings(Uri fileUri) {
        // The Uri is forwarded unchecked inside the event. Opening and reading the file is left to
        // the subscriber.
        EventBus.getDefault().post(new ImportExportEvent.ImportSettingsDataEvent(fileUri));
    }

    public void exportSettings(String filename) {
        // The filename is passed through exactly as given. It is not validated or given an
        // extension here.
        EventBus.getDefault().post(new ImportExportEvent.ExportSettingsDataEvent(filename));
    }
}
