/*
 * Coordinates communication with the controller through a lazily built singleton that owns one
 * each of the services, settings and firmware managers, the negotiator and the controller data.
 * Its getters expose the data regions and pass connection queries on to ServicesManager. It
 * listens on the default EventBus from construction, starting the negotiator when the controller
 * connects and, on disconnect or on communication errors, stopping it and resetting the data and
 * current settings.
 */
package en.ensotech.swaveapp;

import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.Communication.ControllerNegotiator;
import en.ensotech.swaveapp.Managers.FirmwareManager;
import en.ensotech.swaveapp.Managers.ServicesManager;
import en.ensotech.swaveapp.Managers.SettingsManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EscCommunicator {
    /**
     * With 3, the first three errors since the last disconnect each restart communication and the
     * fourth closes the connection.
     */
    private static final int RESET_ON_ERROR_LIMIT = 3;
    private static EscCommunicator instance;
    private ServicesManager mServicesManager = new ServicesManager();
    private SettingsManager mSettingsManager = new SettingsManager();
    private FirmwareManager mFirmwareManager = new FirmwareManager();
    private ControllerNegotiator mNegotiator = new ControllerNegotiator();
    private ControllerData mControllerData = new ControllerData();
    private int mResetOnErrorCount = 0;

    private EscCommunicator() {
        EventBus.getDefault().register(this);
    }

    /**
     * The first call builds the instance, which also registers it on the bus; nothing in this
     * class unregisters it.
     */
    public static EscCommunicator getInstance() {
        if (instance == null) {
            instance = new EscCommunicator();
        }
        return instance;
    }

    public ControllerData.InitRegion getEscInitData() {
        return this.mControllerData.INIT_REGION;
    }

    public ControllerData.SettingsRegion getEscSettingsData() {
        return this.mControllerData.SETTINGS_REGION;
    }

    public ControllerData.LogRegion getEscLogData() {
        return this.mControllerData.LOG_REGION;
    }

    public boolean hasConnection() {
        return this.mServicesManager.isConnected();
    }

    public StateChangedEvent.USB_STATE getUsbState() {
        return this.mServicesManager.getUsbState();
    }

    public StateChangedEvent.BLE_STATE getBleState() {
        return this.mServicesManager.getBleState();
    }

    public String getConnectorName() {
        return this.mServicesManager.getConnectorName();
    }

    public ControllerData.SettingsRegion getCurrentSettings() {
        return this.mSettingsManager.getCurrentSettings();
    }

    /**
     * BACKGROUND mode keeps these handlers off the main thread when events are posted from it.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onControllerStateChangedEvent(StateChangedEvent.ControllerStateChangedEvent event) {
        if (event.isConnected()) {
            this.mNegotiator.startCommunication();
            return;
        }
        this.mNegotiator.stopCommunication();
        this.mControllerData.resetToDefault();
        this.mSettingsManager.resetCurrentSettings();
        // A disconnect resets the error count, so a new connection again gets the full number of
        // restarts.
        this.mResetOnErrorCount = 0;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCommunicationErrorEvent(StateChangedEvent.CommunicationErrorEvent event) {
        // Restart communication a limited number of times, then drop the connection
        if (this.mResetOnErrorCount < RESET_ON_ERROR_LIMIT) {
            this.mNegotiator.stopCommunication();
            this.mControllerData.resetToDefault();
            this.mSettingsManager.resetCurrentSettings();
            this.mNegotiator.startCommunication();
            this.mResetOnErrorCount++;
            return;
        }
        this.mServicesManager.closeConnection();
    }
}
