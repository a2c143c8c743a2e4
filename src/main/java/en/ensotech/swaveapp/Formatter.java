/*
 * Static helpers that turn raw values into display or log text and back. They cover hex strings
 * for byte arrays, Bluetooth address prefixes and serial model codes for telling controllers
 * apart, and temperatures between Celsius and the user's unit. The rest map enums to localized
 * strings from the app resources. The methods share no state. The model code constants are used in
 * both directions, so serialNumberToDeviceType and deviceTypeToSerialNumber stay inverse for the
 * four known models. Given null, the enum-to-text methods return an empty string, except
 * deviceTypeString, which returns the undefined text.
 */
package en.ensotech.swaveapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.Managers.PreferencesManager;
import en.ensotech.swaveapp.Services.BleScanService;

/**
 * Static conversions between raw values and the text shown to the user or logged.
 */
public class Formatter {

    /** Bluetooth address blocks (first 3 bytes) of the two controller module vendors. */
    public static final String ADDRESS_PREFIX_RANGE_1 = "D0:8A:55";
    public static final String ADDRESS_PREFIX_RANGE_2 = "F0:C7:7F";

    /**
     * Model codes: the first serial byte (2 upper-case hex chars) of a controller's serial number.
     * The other 3 serial bytes are free.
     */
    private static final String MODEL_CODE_SWAVE_E = "01";
    private static final String MODEL_CODE_SWAVE_W = "02";
    private static final String MODEL_CODE_SWAVE_E2 = "03";
    private static final String MODEL_CODE_SWAVE_W2 = "04";
    /**
     * Returned for null or unknown types; serialNumberToDeviceType maps it back to UNDEFINED
     * through its default branch.
     */
    private static final String MODEL_CODE_UNDEFINED = "00";

    /**
     * Only static members, so no instances are made.
     */
    private Formatter() {
    }

    /**
     * Exactly 2 lower-case hex chars per byte, no separators (PacketQueue relies on this).
     */
    public static String bytesToHexString(byte[] bytes) {
        // The capacity is exact, since each byte adds two chars.
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask drops the sign bits that >> copies in for negative bytes. For (byte) 0xA5,
            // which is -91, >> 4 gives -6, & 0x0F gives 10 and forDigit gives 'a'; the low nibble
            // gives '5', so the result is "a5".
            builder.append(Character.forDigit((b >> 4) & 0x0F, 16));
            builder.append(Character.forDigit(b & 0x0F, 16));
        }
        return builder.toString();
    }

    /**
     * Accepts upper and lower case, no separators.
     *
     * @throws NumberFormatException for an odd length or a non-hex char
     */
    public static byte[] hexStringToBytes(String hex) {
        // The length is checked before the loop, so the loop can read whole pairs without running
        // past the end.
        if (hex.length() % 2 != 0) {
            throw new NumberFormatException("Odd hex string length: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit returns -1 for a char that is not a hex digit in radix 16, which the
            // check below turns into the exception.
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new NumberFormatException("Not a hex string: " + hex);
            }
            // For "A5": high is 10, low is 5, and (10 << 4) | 5 = 165. The cast to byte gives -91,
            // which has the same bits as 0xA5.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Compares only the start of the address, after upper-casing, so lower-case addresses match
     * the same prefixes; null and any other prefix give UNDEFINED.
     */
    public static BleScanService.ADDRESS_RANGE bluetoothAddressRange(String mac) {
        if (mac == null) {
            return BleScanService.ADDRESS_RANGE.UNDEFINED;
        }
        // Locale.US makes the upper-casing independent of the device language.
        String address = mac.toUpperCase(Locale.US);
        if (address.startsWith(ADDRESS_PREFIX_RANGE_1)) {
            return BleScanService.ADDRESS_RANGE.RANGE_1;
        }
        if (address.startsWith(ADDRESS_PREFIX_RANGE_2)) {
            return BleScanService.ADDRESS_RANGE.RANGE_2;
        }
        return BleScanService.ADDRESS_RANGE.UNDEFINED;
    }

    /**
     * The serial is 8 hex chars (4 bytes in order). Its first byte is the model code:
     * 01 = SWAVE_E, 02 = SWAVE_W, 03 = SWAVE_E2, 04 = SWAVE_W2; anything else is UNDEFINED.
     */
    public static ControllerData.DEVICE_TYPE serialNumberToDeviceType(String serialNumber) {
        // A serial shorter than 2 chars has no model code, so it returns UNDEFINED here instead of
        // letting substring throw.
        if (serialNumber == null || serialNumber.length() < 2) {
            return ControllerData.DEVICE_TYPE.UNDEFINED;
        }
        // Only the first two chars are compared, upper-cased, so "03ab12cd" and "03AB12CD" both
        // give SWAVE_E2.
        switch (serialNumber.substring(0, 2).toUpperCase(Locale.US)) {
            case MODEL_CODE_SWAVE_E:
                return ControllerData.DEVICE_TYPE.SWAVE_E;
            case MODEL_CODE_SWAVE_W:
                return ControllerData.DEVICE_TYPE.SWAVE_W;
            case MODEL_CODE_SWAVE_E2:
                return ControllerData.DEVICE_TYPE.SWAVE_E2;
            case MODEL_CODE_SWAVE_W2:
                return ControllerData.DEVICE_TYPE.SWAVE_W2;
            default:
                return ControllerData.DEVICE_TYPE.UNDEFINED;
        }
    }

    /**
     * The model number part of a serial: its first byte as 2 upper-case hex chars (see
     * {@link #serialNumberToDeviceType(String)}); "00" for UNDEFINED or null.
     */
    public static String deviceTypeToSerialNumber(ControllerData.DEVICE_TYPE deviceType) {
        // A switch over a null enum throws NullPointerException, so null is mapped to the
        // undefined code first.
        if (deviceType == null) {
            return MODEL_CODE_UNDEFINED;
        }
        switch (deviceType) {
            case SWAVE_E:
                return MODEL_CODE_SWAVE_E;
            case SWAVE_W:
                return MODEL_CODE_SWAVE_W;
            case SWAVE_E2:
                return MODEL_CODE_SWAVE_E2;
            case SWAVE_W2:
                return MODEL_CODE_SWAVE_W2;
            default:
                return MODEL_CODE_UNDEFINED;
        }
    }

    public static String intToString(int value) {
        return String.valueOf(value);
    }

    /**
     * Whole thousands as "8K", "100K"; anything else (including values under 1000) as a plain number.
     */
    public static String intToStringThousandsK(int value) {
        // Zero is kept out so it shows as "0" rather than "0K". For example, 8000 gives "8K", 8500
        // gives "8500", and -2000 gives "-2K", because -2000 % 1000 is 0 in Java.
        if (value != 0 && value % 1000 == 0) {
            return (value / 1000) + "K";
        }
        return String.valueOf(value);
    }

    /**
     * One decimal in the default locale, so it can be parsed back with NumberFormat of that locale.
     */
    public static String floatToStringPrecision1(float value) {
        // For example, 21.25f gives "21.3" in an English locale and "21,3" in a German one.
        return String.format(Locale.getDefault(), "%.1f", value);
    }

    public static String rpmToString(long rpm) {
        return String.valueOf(rpm);
    }

    /**
     * "m:ss"; a negative count shows as "0:00".
     */
    public static String secondsToTimeString(int seconds) {
        // The count is clamped before dividing, so neither part can be negative. 125 gives 2 and
        // 5, shown as "2:05". Minutes are not wrapped into hours, so 3600 gives "60:00".
        int value = Math.max(seconds, 0);
        return String.format(Locale.US, "%d:%02d", value / 60, value % 60);
    }

    /**
     * A null units value (unknown stored preference) counts as Celsius in all temperature methods.
     */
    public static float celsiusToUnitsTemperature(float celsius, PreferencesManager.TEMPERATURE_UNITS units) {
        // For example, 25 °C gives 25 * 9 / 5 + 32 = 77 °F.
        if (units == PreferencesManager.TEMPERATURE_UNITS.FAHRENHEIT) {
            return celsius * 9f / 5f + 32f;
        }
        return celsius;
    }

    public static float unitsTemperatureToCelsius(float temperature, PreferencesManager.TEMPERATURE_UNITS units) {
        // Inverse of the conversion above: (77 - 32) * 5 / 9 = 25.
        if (units == PreferencesManager.TEMPERATURE_UNITS.FAHRENHEIT) {
            return (temperature - 32f) * 5f / 9f;
        }
        return temperature;
    }

    public static String celsiusToUnitsTemperatureString(float celsius, PreferencesManager.TEMPERATURE_UNITS units) {
        // Rounded after converting. For example, 21.7 °C in Fahrenheit is 71.06 and shows as "71".
        return intToString(Math.round(celsiusToUnitsTemperature(celsius, units)));
    }

    public static String celsiusToUnitsTemperatureStringPrecision1(float celsius, PreferencesManager.TEMPERATURE_UNITS units) {
        return floatToStringPrecision1(celsiusToUnitsTemperature(celsius, units));
    }

    public static String temperatureUnitsString(PreferencesManager.TEMPERATURE_UNITS units) {
        // Any units but FAHRENHEIT, null included, give the Celsius sign, the same as the
        // conversions above.
        return units == PreferencesManager.TEMPERATURE_UNITS.FAHRENHEIT ? "\u00B0F" : "\u00B0C";
    }

    public static String motorModeString(Context context, ControllerData.MOTOR_MODE mode) {
        if (mode == null) return "";
        // Any mode other than the two listed falls through to the forward-reverse text.
        switch (mode) {
            case FORWARD_BRAKE:
                return context.getString(R.string.format_motor_mode_forward_brake);
            case FORWARD_BRAKE_REVERSE:
                return context.getString(R.string.format_motor_mode_forward_brake_reverse);
            default:
                return context.getString(R.string.format_motor_mode_forward_reverse);
        }
    }

    public static String rotationDirectionString(Context context, ControllerData.ROTATION_DIRECTION direction) {
        if (direction == null) return "";
        // Anything but ROTATION_CCW shows as clockwise.
        return context.getString(direction == ControllerData.ROTATION_DIRECTION.ROTATION_CCW
                ? R.string.format_rotation_ccw : R.string.format_rotation_cw);
    }

    public static String powerModeString(Context context, ControllerData.POWER_MODE mode) {
        if (mode == null) return "";
        // Any mode other than ALWAYS_ON and BUTTON shows the button-and-idle text.
        switch (mode) {
            case ALWAYS_ON:
                return context.getString(R.string.format_power_mode_always_on);
            case BUTTON:
                return context.getString(R.string.format_power_mode_button);
            default:
                return context.getString(R.string.format_power_mode_button_and_idle);
        }
    }

    public static String bleConnectionModeString(Context context, PreferencesManager.BLE_CONNECTION_MODE mode) {
        if (mode == null) return "";
        // Any mode other than REGULAR shows as smart.
        return context.getString(mode == PreferencesManager.BLE_CONNECTION_MODE.REGULAR
                ? R.string.format_ble_mode_regular : R.string.format_ble_mode_smart);
    }

    public static String motorPwmFrequencyString(Context context, ControllerData.MOTOR_PWM_FREQUENCY frequency) {
        // The enum's integer value is passed on as hertz to frequencyString.
        return frequency == null ? "" : frequencyString(context, frequency.getInt());
    }

    public static String brakePwmFrequencyString(Context context, ControllerData.BRAKE_PWM_FREQUENCY frequency) {
        return frequency == null ? "" : frequencyString(context, frequency.getInt());
    }

    /** Whole kilohertz as "8 kHz", otherwise "500 Hz". */
    private static String frequencyString(Context context, int hertz) {
        // Zero is kept out of the kHz branch. 8000 passes 8 to the kHz text and 500 passes 500 to
        // the Hz text.
        if (hertz != 0 && hertz % 1000 == 0) {
            return context.getString(R.string.format_frequency_khz, hertz / 1000);
        }
        return context.getString(R.string.format_frequency_hz, hertz);
    }

    public static String deviceTypeString(Context context, ControllerData.DEVICE_TYPE deviceType) {
        if (deviceType == null) {
            return context.getString(R.string.format_device_type_undefined);
        }
        // UNDEFINED and any value not listed share the undefined text with null.
        switch (deviceType) {
            case SWAVE_E:
                return context.getString(R.string.format_device_type_e);
            case SWAVE_W:
                return context.getString(R.string.format_device_type_w);
            case SWAVE_E2:
                return context.getString(R.string.format_device_type_e2);
            case SWAVE_W2:
                return context.getString(R.string.format_device_type_w2);
            default:
                return context.getString(R.string.format_device_type_undefined);
        }
    }

    /**
     * NO_ACTION (and null) give an empty text; the progress view is hidden then.
     */
    public static String progressStateString(Context context, Constants.PROGRESS_STATE state) {
        if (state == null) return "";
        // A state with no case here shows no text.
        switch (state) {
            case SIGNING_IN:
                return context.getString(R.string.format_progress_signing_in);
            case SIGNING_UP:
                return context.getString(R.string.format_progress_signing_up);
            case RESTORING_PASSWORD:
                return context.getString(R.string.format_progress_restoring_password);
            case SCANNING_BLE_DEVICES:
                return context.getString(R.string.format_progress_scanning_ble_devices);
            case CONNECTING_BLE_DEVICE:
                return context.getString(R.string.format_progress_connecting_ble_device);
            case PAIRING_BLE_DEVICE:
                return context.getString(R.string.format_progress_pairing_ble_device);
            case WRITING_SETTINGS:
                return context.getString(R.string.format_progress_writing_settings);
            case RESETTING_SETTINGS:
                return context.getString(R.string.format_progress_resetting_settings);
            case LOADING_DEVICE_DATA:
                return context.getString(R.string.format_progress_loading_device_data);
            case LOADING_BOOTLOADER:
                return context.getString(R.string.format_progress_loading_bootloader);
            case INSTALLING_BOOTLOADER:
                return context.getString(R.string.format_progress_installing_bootloader);
            case LOADING_FIRMWARE:
                return context.getString(R.string.format_progress_loading_firmware);
            case INSTALLING_FIRMWARE:
                return context.getString(R.string.format_progress_installing_firmware);
            case RESETTING_DEVICE:
                return context.getString(R.string.format_progress_resetting_device);
            case LOADING_LOG:
                return context.getString(R.string.format_progress_loading_log);
            default:
                return "";
        }
    }

    /**
     * The versionName of the manifest; never null ("" when it can't be read).
     */
    public static String appVersionString(Context context) {
        // getPackageInfo declares the checked NameNotFoundException, which maps to "" just like a
        // null versionName.
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The Android release, e.g. "8.1.0"; never null. */
    public static String osVersionString() {
        return Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
    }
}
