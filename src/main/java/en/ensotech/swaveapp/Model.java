/*
 * Single app-wide holder that builds the service manager, negotiator, firmware loader and other
 * helpers, and keeps the controller data read from the device together with a working copy of the
 * settings. It reacts to bus events: service control requests go to the service manager, and
 * controller state changes start, stop or restart communication. Communication errors restart the
 * link a limited number of times before the connection is closed.
 */
package en.ensotech.swaveapp;

import en.ensotech.swaveapp.BusEvents.ControllerStateChangedEvent;
import en.ensotech.swaveapp.BusEvents.ServiceControlEvent;
import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.Communication.ControllerNegotiator;
import en.ensotech.swaveapp.UsbService.ServiceManager;
import en.ensotech.swaveapp.UsbService.SwaveUsbService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Model {
    /**
     * Created on the first getInstance call, which builds every part and registers with the bus.
     */
    private static Model instance;
    /**
     * Restarts allowed after communication errors before the connection is closed.
     */
    private final int RESET_ON_ERROR_LIMIT = 3;
    /**
     * Counts restarts since the last disconnect; only DISCONNECTED sets it back to 0.
     */
    private int mResetOnErrorCount;
    private ServiceManager mServiceManager;
    private ControllerNegotiator mNegotiator;
    private FirmwareLoader mFirmwareLoader;
    private SettingsImporter mSettingsImporter;
    private PreferencesManager mPreferencesManager;
    private ControllerData mDeviceData;
    private ControllerData.SettingsRegion mCurrentSettingsData;

    private Model() {
        mPreferencesManager = new PreferencesManager();
        mServiceManager = new ServiceManager();
        mNegotiator = new ControllerNegotiator();
        mFirmwareLoader = new FirmwareLoader();
        mSettingsImporter = new SettingsImporter();
        mDeviceData = new ControllerData();
        mCurrentSettingsData = new ControllerData.SettingsRegion();
        mResetOnErrorCount = 0;
        EventBus.getDefault().register(this);
    }

    public static Model getInstance() {
        if (instance == null)
            instance = new Model();
        return instance;
    }

    /**
     * Returns the region held by mDeviceData itself, which FirmwareLoader reads for the device's
     * versions.
     */
    public ControllerData.InitRegion getDeviceInitData() {
        return mDeviceData.INIT_REGION;
    }

    public ControllerData.SettingsRegion getDeviceSettingsData() {
        return mDeviceData.SETTINGS_REGION;
    }

    /**
     * Separate from the device's settings region; both are reset on disconnect and before each
     * restart after an error.
     */
    public ControllerData.SettingsRegion getCurrentSettingsData() {
        return mCurrentSettingsData;
    }

    public void setTemperatureUnits(int unitsType) {
        mPreferencesManager.saveTemperatureUnits(unitsType);
    }

    public int getTemperatureUnits() {
        return mPreferencesManager.getTemperatureUnits();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onServiceControlEvent(ServiceControlEvent event) {
        switch (event.getAction()) {
            case START_SERVICE:
                mServiceManager.startService(SwaveUsbService.class, null);
                break;
            case PAUSE_SERVICE:
                mServiceManager.pauseService();
                break;
            case CHECK_DEVICE_CONNECTION:
                mServiceManager.checkDeviceConnection();
                break;
            case CLOSE_DEVICE_CONNECTION:
                mServiceManager.closeDeviceConnection();
                break;
        }
    }

    /**
     * Priority 2 orders it ahead of lower-priority subscribers; ASYNC runs it on a pool thread,
     * and synchronized keeps two state changes from interleaving their stop, reset and start
     * steps.
     */
    @Subscribe(priority = 2, threadMode = ThreadMode.ASYNC)
    public synchronized void onControllerStateChangedEvent(ControllerStateChangedEvent event) {
        switch (event.getState()) {
            case SERIAL_PORT_OPENED:
                mNegotiator.startCommunication();
                break;
            case DISCONNECTED:
                mNegotiator.stopCommunication();
                mDeviceData.resetToDefault();
                mCurrentSettingsData.resetToDefault();
                mResetOnErrorCount = 0;
                break;
            case COMMUNICATION_ERROR:
                // With the limit of 3, errors one to three each restart communication and raise
                // the count to 3; the fourth error closes the connection instead.
                if (mResetOnErrorCount < RESET_ON_ERROR_LIMIT) {
                    // Data is reset between stop and start so the restarted exchange begins from
                    // defaults.
                    mNegotiator.stopCommunication();
                    mDeviceData.resetToDefault();
                    mCurrentSettingsData.resetToDefault();
                    mNegotiator.startCommunication();
                    mResetOnErrorCount++;
                } else {
                    mServiceManager.closeDeviceConnection();
                }
                break;
        }
    }

}
