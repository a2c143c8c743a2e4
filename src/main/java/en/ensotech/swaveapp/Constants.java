/*
 * Holds the string keys for intent actions, bundle extras and dialog tags, plus PROGRESS_STATE,
 * the app's set of UI states. PROGRESS_STATE pairs each state with a fixed number so it can be
 * stored in a Bundle as an int and looked up again through valueOf(int).
 */
package en.ensotech.swaveapp;

import android.util.SparseArray;

/**
 * Keys for bundles and intents, plus dialog tags.
 */
public class Constants {
    public static final String ACTION_RESET_SERVICE = "ResetServiceAction";
    public static final String ACTION_START_SERVICE = "StartServiceAction";
    public static final String ACTION_STOP_SERVICE = "StopServiceAction";
    public static final String ARG_EMAIL = "email";
    public static final String ARG_EXPIRING_TIMEOUT = "timeout";
    public static final String BUNDLE_CONNECTION_TYPE = "ConnectionType";
    /**
     * ConnectActivity stores the chosen device's address under this key in its result intent.
     */
    public static final String BUNDLE_CONNECTOR_DATA = "ConnectorData";
    public static final String BUNDLE_COUNTDOWN_START_TIME = "CountdownStartTime";
    public static final String BUNDLE_CURRENT_ITEM_ID = "CurrentItemId";
    /**
     * ConnectActivity saves its pending dialog tag and its progress number under this key and
     * BUNDLE_PROGRESS_STATE.
     */
    public static final String BUNDLE_DELAYED_DIALOG_TAG = "DelayedDialogTag";
    public static final String BUNDLE_EXPIRING_TIMEOUT = "ExpiringTimeout";
    public static final String BUNDLE_PARAMETER = "Parameter";
    public static final String BUNDLE_PRESET_ID = "PresetId";
    public static final String BUNDLE_PROGRESS_STATE = "ProgressState";
    public static final String BUNDLE_SERVICE_ACTION = "ServiceAction";
    /**
     * Name of the system property that, when set, replaces the server's address (REST and firmware
     * files), e.g. "http://127.0.0.1:8080"; tests and the start command point it at a local server.
     */
    public static final String PROPERTY_SERVER_URL = "swave.server";
    public static final String REST_BASE_URL = "https://api-host.example";
    /**
     * Dialog tags serve both as fragment tags and as switch cases in ConnectActivity, so each
     * value must stay distinct; equal case labels would not compile.
     */
    public static final String TAG_BLUETOOTH_REQUEST_DIALOG = "BluetoothRequestDialog";
    public static final String TAG_FIRMWARE_AVAILABILITY_DIALOG = "FirmwareAvailabilityDialog";
    public static final String TAG_FIRMWARE_AVAILABILITY_NOT_READY_DIALOG = "FirmwareAvailabilityNotReadyDialog";
    public static final String TAG_FIRMWARE_CONFIRMATION_DIALOG = "FirmwareConfirmationDialog";
    public static final String TAG_FIRMWARE_CONFIRMATION_NOT_READY_DIALOG = "FirmwareConfirmationNotReadyDialog";
    public static final String TAG_FIRMWARE_NECESSITY_DIALOG = "FirmwareNecessityDialog";
    public static final String TAG_FIRMWARE_NECESSITY_NOT_READY_DIALOG = "FirmwareNecessityNotReadyDialog";
    public static final String TAG_IMPORT_REQUEST_DIALOG = "ImportRequestDialog";
    public static final String TAG_LOCATION_REQUEST_DIALOG = "LocationRequestDialog";
    public static final String TAG_NO_BLUETOOTH_DIALOG = "NoBluetoothDialog";
    public static final String TAG_NO_INTERNET_DIALOG = "NoInternetDialog";
    public static final String TAG_NO_LOCATION_ACCESS_DIALOG = "NoLocationAccessDialog";
    public static final String TAG_NO_USB_HOST_DIALOG = "NoUsbHostDialog";
    public static final String TAG_PRESET_REQUEST_DIALOG = "PresetRequestDialog";
    public static final String TAG_SETTINGS_CONFIRMATION_DIALOG = "SettingsConfirmationDialog";
    public static final int TEXT_UPDATE_TIMEOUT = 1000;
    public static final String WEBSITE_URL = "http://product-site.example";

    /**
     * The numbers are what gets saved, so changing one means a state saved under the old number
     * restores as a different state or as null.
     */
    public enum PROGRESS_STATE {
        NO_ACTION(0),
        SIGNING_IN(1),
        SIGNING_UP(2),
        RESTORING_PASSWORD(3),
        SCANNING_BLE_DEVICES(4),
        CONNECTING_BLE_DEVICE(5),
        PAIRING_BLE_DEVICE(6),
        WRITING_SETTINGS(7),
        RESETTING_SETTINGS(8),
        LOADING_DEVICE_DATA(9),
        LOADING_BOOTLOADER(10),
        INSTALLING_BOOTLOADER(11),
        LOADING_FIRMWARE(12),
        INSTALLING_FIRMWARE(13),
        RESETTING_DEVICE(14),
        LOADING_LOG(15);
        
        /**
         * Initialised after all constants exist, so the constructor must not use it; it is still
         * null while the constants are created.
         */
        private static SparseArray<PROGRESS_STATE> array = new SparseArray<>();
        private int number;

        // Index states by number for valueOf(int)
        static {
            for (PROGRESS_STATE progress : values()) {
                array.put(progress.number, progress);
            }
        }

        PROGRESS_STATE(int number) {
            this.number = number;
        }

        public int getInt() {
            return this.number;
        }

        /**
         * Returns null for a number that no state has, e.g. 16; the enum's name-based
         * valueOf(String) is a separate overload.
         */
        public static PROGRESS_STATE valueOf(int number) {
            return array.get(number);
        }
    }
}
