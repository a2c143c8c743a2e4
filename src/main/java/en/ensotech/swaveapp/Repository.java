package en.ensotech.swaveapp;

import android.database.SQLException;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.room.Room;

import en.ensotech.swaveapp.Managers.PreferencesManager;
import en.ensotech.swaveapp.Managers.RestManager;
import en.ensotech.swaveapp.RestApi.Incoming.DeviceData;
import en.ensotech.swaveapp.RestApi.Incoming.DeviceTypeData;
import en.ensotech.swaveapp.RestApi.Incoming.FileData;
import en.ensotech.swaveapp.RestApi.Incoming.FirmwareData;
import en.ensotech.swaveapp.RestApi.Incoming.UserData;
import en.ensotech.swaveapp.RestApi.Outgoing.StatisticsData;
import en.ensotech.swaveapp.Room.SwaveDatabase;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton that holds the app's data: the preferences, the Room database (user,
 * server's device catalogue, statistics queue) and the signed-in user as LiveData. It also owns the
 * one RestManager, which loads the user and the catalogue into it.
 * <p>
 * The database members run their queries on the caller's thread, so they must be called off the
 * main thread (EventBus background handlers, timers, executors). The preference members may be
 * called from any thread.
 */
public class Repository {
    private static final String TAG = "Repository";
    private static final String DATABASE_NAME = "swave_database";

    private static Repository instance;

    private final PreferencesManager mPreferencesManager;
    private final SwaveDatabase mDatabase;
    private final RestManager mRestManager;
    private final MutableLiveData<UserData> mUserData = new MutableLiveData<>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Needs SwaveApplication.getAppContext(), so the first call must come after the application's
     * onCreate has stored the context.
     */
    public static synchronized Repository getInstance() {
        if (instance == null) {
            instance = new Repository();
        }
        return instance;
    }

    private Repository() {
        mPreferencesManager = new PreferencesManager();
        // Building opens nothing yet: the file is opened, created or migrated on the first query.
        mDatabase = Room.databaseBuilder(SwaveApplication.getAppContext(), SwaveDatabase.class, DATABASE_NAME)
                .addMigrations(SwaveDatabase.MIGRATION_1_2, SwaveDatabase.MIGRATION_2_3, SwaveDatabase.MIGRATION_3_4)
                .build();
        // RestManager registers itself with EventBus, so this must be the only instance.
        mRestManager = new RestManager();
    }

    //--------------------------------------
    // region Preferences
    //--------------------------------------

    public boolean isNewInstall() {
        return mPreferencesManager.getNewInstall();
    }

    public void setNewInstall(boolean newInstall) {
        mPreferencesManager.saveNewInstall(newInstall);
    }

    public String getAppPrevVersion() {
        return mPreferencesManager.getAppPrevVersion();
    }

    public void setAppPrevVersion(String version) {
        mPreferencesManager.saveAppPrevVersion(version);
    }

    public boolean isAddDeviceNeed() {
        return mPreferencesManager.getAddDeviceNeed();
    }

    public void setAddDeviceNeed(boolean addDeviceNeed) {
        mPreferencesManager.saveAddDeviceNeed(addDeviceNeed);
    }

    public boolean isUsbSupported() {
        return mPreferencesManager.getUsbSupported();
    }

    public void setUsbSupported(boolean usbSupported) {
        mPreferencesManager.saveUsbSupported(usbSupported);
    }

    public boolean isBleSupported() {
        return mPreferencesManager.getBleSupported();
    }

    public void setBleSupported(boolean bleSupported) {
        mPreferencesManager.saveBleSupported(bleSupported);
    }

    public boolean isBleBondSupported() {
        return mPreferencesManager.getBleBondSupported();
    }

    public void setBleBondSupported(boolean bleBondSupported) {
        mPreferencesManager.saveBleBondSupported(bleBondSupported);
    }

    public PreferencesManager.BLE_CONNECTION_MODE getBleConnectionMode() {
        return mPreferencesManager.getBleConnectionMode();
    }

    public void setBleConnectionMode(PreferencesManager.BLE_CONNECTION_MODE mode) {
        mPreferencesManager.saveBleConnectionMode(mode);
    }

    /**
     * The PIN remembered for a BLE device address, or null when none is.
     */
    public String getBlePin(String address) {
        return mPreferencesManager.getBlePin(address);
    }

    public void setBlePin(String address, String pin) {
        mPreferencesManager.saveBlePin(address, pin);
    }

    public PreferencesManager.TEMPERATURE_UNITS getTemperatureUnits() {
        return mPreferencesManager.getTemperatureUnits();
    }

    public void setTemperatureUnits(PreferencesManager.TEMPERATURE_UNITS units) {
        mPreferencesManager.saveTemperatureUnits(units);
    }

    /**
     * The server's session cookie ("name=value"), or null when signed out.
     */
    public String getCookie() {
        return mPreferencesManager.getCookie();
    }

    public void setCookie(String cookie) {
        mPreferencesManager.saveCookie(cookie);
    }

    // endregion Preferences

    //--------------------------------------
    // region User data
    //--------------------------------------

    /**
     * Returns the one LiveData of the signed-in user (null value when nobody is). Each call also
     * starts, in the background, a refresh: the stored user is posted first, then the server is
     * asked for the current user, whose answer comes back through setUserData. Safe to call on the
     * main thread.
     */
    public LiveData<UserData> getUserData() {
        mExecutor.execute(() -> {
            UserData storedUser = mDatabase.userDao().getUser();
            if (storedUser != null) {
                mUserData.postValue(storedUser);
            }
            mRestManager.loadUserData();
        });
        return mUserData;
    }

    /**
     * Publishes the user and keeps it as the only row of the users table; null clears it. Must be
     * called off the main thread.
     */
    public void setUserData(UserData userData) {
        mUserData.postValue(userData);

        try {
            if (userData == null) {
                mDatabase.userDao().deleteAll();
            } else {
                userData.setLocalTs(System.currentTimeMillis());
                mDatabase.runInTransaction(() -> {
                    mDatabase.userDao().deleteAll();
                    mDatabase.userDao().insert(userData);
                });
            }
        } catch (SQLException e) {
            // For example a user without id; the table keeps what it had.
            Log.w(TAG, "Can't store user data", e);
        }
    }

    // endregion User data

    //--------------------------------------
    // region Device data
    //--------------------------------------

    /**
     * Returns the stored device with its device types, their firmwares and each firmware's file,
     * or null when none can be had. With refresh, or when none is stored (a sign-in or sign-out
     * clears it), the server's catalogue is loaded (and stored) first; that blocks on the network.
     * Must be called off the main thread.
     */
    public DeviceData getDeviceData(boolean refresh) {
        if (refresh || mDatabase.deviceDao().getDevice() == null) {
            mRestManager.loadDeviceData();
        }

        return mDatabase.runInTransaction(() -> {
            DeviceData deviceData = mDatabase.deviceDao().getDevice();
            if (deviceData == null) {
                return null;
            }

            DeviceTypeData[] deviceTypes = mDatabase.deviceTypeDao().getDeviceTypes(deviceData.getId());
            for (DeviceTypeData deviceType : deviceTypes) {
                FirmwareData[] firmwares = mDatabase.firmwareDao().getDeviceTypeFirmwares(deviceType.getId());
                for (FirmwareData firmware : firmwares) {
                    firmware.setFile(mDatabase.fileDao().getFirmwareFile(firmware.getId()));
                }
                deviceType.setFirmwares(firmwares);
            }
            deviceData.setDeviceTypes(deviceTypes);

            return deviceData;
        });
    }

    /**
     * Replaces the stored device tree with this one in one transaction; null clears it. The child
     * rows get their parent's id here. Must be called off the main thread.
     */
    public void setDeviceData(DeviceData deviceData) {
        try {
            mDatabase.runInTransaction(() -> {
                mDatabase.fileDao().deleteAll();
                mDatabase.firmwareDao().deleteAll();
                mDatabase.deviceTypeDao().deleteAll();
                mDatabase.deviceDao().deleteAll();

                if (deviceData == null) return;

                deviceData.setLocalTs(System.currentTimeMillis());
                mDatabase.deviceDao().insert(deviceData);

                DeviceTypeData[] deviceTypes = deviceData.getDeviceTypes();
                if (deviceTypes == null) return;

                for (DeviceTypeData deviceType : deviceTypes) {
                    deviceType.setDeviceId(deviceData.getId());
                }
                mDatabase.deviceTypeDao().insertAll(deviceTypes);

                for (DeviceTypeData deviceType : deviceTypes) {
                    FirmwareData[] firmwares = deviceType.getFirmwares();
                    if (firmwares == null) continue;

                    for (FirmwareData firmware : firmwares) {
                        firmware.setDeviceTypeId(deviceType.getId());
                    }
                    mDatabase.firmwareDao().insertAll(firmwares);

                    for (FirmwareData firmware : firmwares) {
                        FileData file = firmware.getFile();
                        if (file != null) {
                            file.setFirmwareId(firmware.getId());
                            mDatabase.fileDao().insert(file);
                        }
                    }
                }
            });
        } catch (SQLException e) {
            // For example an item without id; the transaction rolls back, so the previous tree
            // stays.
            Log.w(TAG, "Can't store device data", e);
        }
    }

    // endregion Device data

    //--------------------------------------
    // region Statistics
    //--------------------------------------

    /**
     * Queues a statistics message, stamping it with the current time and this install's id. Must
     * be called off the main thread.
     */
    public void setStatisticsData(StatisticsData statisticsData) {
        statisticsData.setTs(System.currentTimeMillis());
        statisticsData.setIid(getInstallId());
        mDatabase.statisticsDao().insertStatistics(statisticsData);
    }

    /**
     * The oldest queued message, or null when the queue is empty. Must be called off the main
     * thread.
     */
    public StatisticsData getNextStatisticsData() {
        return mDatabase.statisticsDao().getNextStatistics();
    }

    public void removeStatisticsData(StatisticsData statisticsData) {
        mDatabase.statisticsDao().deleteStatistics(statisticsData.getTs(), statisticsData.getType());
    }

    /**
     * The id of this app install, created at the first call and kept in the preferences.
     */
    private synchronized String getInstallId() {
        String installId = mPreferencesManager.getUuid();
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            mPreferencesManager.saveUuid(installId);
        }
        return installId;
    }

    // endregion Statistics
}
