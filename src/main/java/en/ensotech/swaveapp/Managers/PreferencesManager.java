/*
 * Wraps the app's default SharedPreferences in typed save/get pairs, and each pair shares one
 * string key constant. Save methods commit with apply(), so a later get in the same process sees
 * the new value while the disk write runs in the background. Enum settings are stored as their int
 * number and read back through a number-to-constant lookup: the two nested enums keep their own
 * SparseArray, and progress state uses Constants.PROGRESS_STATE's getInt and valueOf. Getters
 * supply a default when a key was never written.
 */
package en.ensotech.swaveapp.Managers;

import android.content.SharedPreferences;
import android.util.SparseArray;

import androidx.preference.PreferenceManager;

import en.ensotech.swaveapp.Constants;
import en.ensotech.swaveapp.SwaveApplication;

public class PreferencesManager {

    /**
     * Stored as its number, so the numbers must stay fixed once users have saved values;
     * renumbering would change what existing preferences map to.
     */
    public enum BLE_CONNECTION_MODE {
        REGULAR (0),
        SMART (1);

        /**
         * Static initializers run in textual order after the enum constants exist, so the static
         * block below must stay after this declaration or it would call put on a null array.
         */
        private static SparseArray<BLE_CONNECTION_MODE> array = new SparseArray<>();
        private int number;

        static {
            // Index every enum value by its number.
            BLE_CONNECTION_MODE[] elements = BLE_CONNECTION_MODE.values();
            for (BLE_CONNECTION_MODE item : elements) {

                array.put(item.number, item);

            }
        }

        BLE_CONNECTION_MODE(int number) {
            this.number = number;
        }

        public int getInt() {
            return number;
        }

        /**
         * Overloads the built-in valueOf(String); an unmapped number such as 2 returns null, which
         * getBleConnectionMode passes straight through.
         */
        public static BLE_CONNECTION_MODE valueOf(int number) {

            return array.get(number);
        }
    }

    public enum TEMPERATURE_UNITS {
        CELSIUS (0),
        FAHRENHEIT (1);

        private static SparseArray<TEMPERATURE_UNITS> array = new SparseArray<>();
        private int number;

        static {
            // Index every enum value by its number.
            TEMPERATURE_UNITS[] elements = TEMPERATURE_UNITS.values();
            for (TEMPERATURE_UNITS item : elements) {

                array.put(item.number, item);

            }
        }

        TEMPERATURE_UNITS(int number) {
            this.number = number;
        }

        public int getInt() {
            return number;
        }

        /**
         * Same lookup as BLE_CONNECTION_MODE.valueOf: 0 gives CELSIUS, 1 gives FAHRENHEIT, and any
         * other number gives null.
         */
        public static TEMPERATURE_UNITS valueOf(int number) {

            return array.get(number);
        }
    }

    private static final String PREF_NEW_INSTALLATION = "NewInstallationPreference";
    private static final String PREF_AUTH_NEED = "AuthNeedPreference";
    private static final String PREF_PLATFORM_MOVED = "PlatformMovedPreference";
    private static final String PREF_ADD_DEVICE_NEED = "AddDeviceNeedPreference";
    private static final String PREF_USB_SUPPORT = "UsbSupportPreference";
    private static final String PREF_BLE_SUPPORT = "BleSupportPreference";
    private static final String PREF_BLE_CONNECTION_MODE = "BleConnectionModePreference";
    private static final String PREF_BLE_BOND_SUPPORT = "BleBondSupportPreference";
    private static final String PREF_UUID = "UuidPreference";
    private static final String PREF_APP_PREV_VERSION = "AppPreviousVersionPreference";
    private static final String PREF_COOKIE = "CookiePreference";
    private static final String PREF_PROGRESS_STATE = "ProgressStatePreference";
    private static final String PREF_BLE_DEVICE_PIN = "BleDevicePinPreference";
    private static final String PREF_TEMPERATURE_UNITS = "TemperatureUnitsPreference";

    /**
     * Fetched once in the constructor, so the application context must already be available when a
     * manager is created.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * Every instance opens the same default preferences file, so separate managers read and write
     * the same values.
     */
    public PreferencesManager() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SwaveApplication.getAppContext());
    }

    /**
     * apply() reports no success or failure; the value is visible to getters at once even though
     * the write to disk happens later.
     */
    public void saveNewInstall(boolean newInstall) {
        mSharedPreferences.edit().putBoolean(PREF_NEW_INSTALLATION, newInstall).apply();
    }

    public void saveAuthNeed(boolean authNeed) {
        mSharedPreferences.edit().putBoolean(PREF_AUTH_NEED, authNeed).apply();
    }

    public void savePlatformMoved(boolean platformMoved) {
        mSharedPreferences.edit().putBoolean(PREF_PLATFORM_MOVED, platformMoved).apply();
    }

    public void saveAddDeviceNeed(boolean addNeed) {
        mSharedPreferences.edit().putBoolean(PREF_ADD_DEVICE_NEED, addNeed).apply();
    }

    public void saveUsbSupported(boolean usbSupported) {
        mSharedPreferences.edit().putBoolean(PREF_USB_SUPPORT, usbSupported).apply();
    }

    public void saveBleSupported(boolean bleSupported) {
        mSharedPreferences.edit().putBoolean(PREF_BLE_SUPPORT, bleSupported).apply();
    }

    public void saveBleBondSupported(boolean bleBondSupported) {
        mSharedPreferences.edit().putBoolean(PREF_BLE_BOND_SUPPORT, bleBondSupported).apply();
    }

    /**
     * Passing null to putString removes the key, so getCookie then returns null again.
     */
    public void saveCookie(String cookie) {
        mSharedPreferences.edit().putString(PREF_COOKIE, cookie).apply();
    }

    public void saveUuid(String uuid) {
        mSharedPreferences.edit().putString(PREF_UUID, uuid).apply();
    }

    public void saveAppPrevVersion(String version) {
        mSharedPreferences.edit().putString(PREF_APP_PREV_VERSION, version).apply();
    }

    /**
     * Each address gets its own key, for example "00:11:22:33:44:55" gives
     * "BleDevicePinPreference_00:11:22:33:44:55"; a null address gives the key "BleDevicePinPreference_null".
     */
    public void saveBlePin(String address, String devicePin) {
        mSharedPreferences.edit().putString(PREF_BLE_DEVICE_PIN + "_" + address, devicePin).apply();
    }

    public void saveProgressState(Constants.PROGRESS_STATE state) {
        // The state is stored as state.getInt(), so a null state throws before anything is
        // written.
        mSharedPreferences.edit().putInt(PREF_PROGRESS_STATE, state.getInt()).apply();
    }

    public void saveBleConnectionMode(BLE_CONNECTION_MODE mode) {
        mSharedPreferences.edit().putInt(PREF_BLE_CONNECTION_MODE, mode.getInt()).apply();
    }

    public void saveTemperatureUnits(TEMPERATURE_UNITS units) {
        mSharedPreferences.edit().putInt(PREF_TEMPERATURE_UNITS, units.getInt()).apply();
    }

    /**
     * Defaults to true, so a fresh install reads true until saveNewInstall(false) is called.
     */
    public boolean getNewInstall() {
        return mSharedPreferences.getBoolean(PREF_NEW_INSTALLATION, true);
    }

    public boolean getAuthNeed() {
        return mSharedPreferences.getBoolean(PREF_AUTH_NEED, true);
    }

    /**
     * This flag defaults to false, while the other boolean getters here default to true.
     */
    public boolean getPlatformMoved() {
        return mSharedPreferences.getBoolean(PREF_PLATFORM_MOVED, false);
    }

    public boolean getAddDeviceNeed() {
        return mSharedPreferences.getBoolean(PREF_ADD_DEVICE_NEED, true);
    }

    public boolean getUsbSupported() {
        return mSharedPreferences.getBoolean(PREF_USB_SUPPORT, true);
    }

    public boolean getBleSupported() {
        return mSharedPreferences.getBoolean(PREF_BLE_SUPPORT, true);
    }

    public boolean getBleBondSupported() {
        return mSharedPreferences.getBoolean(PREF_BLE_BOND_SUPPORT, true);
    }

    /**
     * Returns null when no cookie was ever saved or it was removed with a null save.
     */
    public String getCookie() {
        return mSharedPreferences.getString(PREF_COOKIE, null);
    }

    public String getUuid() {
        return mSharedPreferences.getString(PREF_UUID, null);
    }

    public String getAppPrevVersion() {
        return mSharedPreferences.getString(PREF_APP_PREV_VERSION, null);
    }

    /**
     * Must build the key the same way as saveBlePin; returns null when no PIN was saved for this
     * address.
     */
    public String getBlePin(String address) {
        return mSharedPreferences.getString(PREF_BLE_DEVICE_PIN + "_" + address, null);
    }

    public Constants.PROGRESS_STATE getProgressState() {
        // Falls back to NO_ACTION's number when nothing was saved, then maps the int back through
        // PROGRESS_STATE.valueOf.
        int stateInt = mSharedPreferences.getInt(PREF_PROGRESS_STATE, Constants.PROGRESS_STATE.NO_ACTION.getInt());
        return Constants.PROGRESS_STATE.valueOf(stateInt);
    }

    public BLE_CONNECTION_MODE getBleConnectionMode() {
        // With no saved value the default is SMART (1); a saved 0 returns REGULAR.
        int stateInt = mSharedPreferences.getInt(PREF_BLE_CONNECTION_MODE, BLE_CONNECTION_MODE.SMART.getInt());
        return BLE_CONNECTION_MODE.valueOf(stateInt);
    }

    public TEMPERATURE_UNITS getTemperatureUnits() {
        // Defaults to CELSIUS (0) when unset; a saved 1 returns FAHRENHEIT.
        int stateInt = mSharedPreferences.getInt(PREF_TEMPERATURE_UNITS, TEMPERATURE_UNITS.CELSIUS.getInt());
        return TEMPERATURE_UNITS.valueOf(stateInt);
    }
}
