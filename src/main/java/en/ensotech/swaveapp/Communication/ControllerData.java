/*
 * Holds an in-memory model of a controller in three regions: identification and live readings,
 * configurable settings, and a list of log records. Alongside these sit limit and default
 * constants and enums that map wire integers to named values. Each region sets its defaults in its
 * constructor and again through resetToDefault. The outer class creates one of each region and
 * resets all three together. Each enum with a numeric code looks the code up in a SparseArray
 * built once in a static block, and an unknown code falls back to a fixed constant.
 */
package en.ensotech.swaveapp.Communication;

import android.util.SparseArray;

import java.util.LinkedList;

public class ControllerData {

    public static final int NO_FIRMWARE = 0xFFFF;
    public static final int NO_DATA = 0x0000;
    /**
     * Bounds for ProtectionOffTimeout and CutoffTimeout. Both fields start at TIMEOUT_MIN.
     */
    public static final int TIMEOUT_MIN = 1000;
    public static final int TIMEOUT_MAX = 10000;
    /**
     * Bounds for TurboDelay, which starts at TURBO_DELAY_MIN.
     */
    public static final int TURBO_DELAY_MIN = 100;
    public static final int TURBO_DELAY_MAX = 3000;
    public static final int SLEEP_MODE_DIS = 0x3A58;
    public static final int SLEEP_MODE_DEF = 0x0000;
    public static final int IDLE_DELAY_DIS = 0x0000;
    /**
     * IDLE_DELAY_DEF (600) is the starting value of IdleSwitchOffDelay.
     */
    public static final int IDLE_DELAY_DEF = 600;

    public static final int PERCENTS_MIN = 0;
    public static final int PERCENTS_MAX = 100;
    /**
     * VOLTAGE_MIN is the starting value for both ProtectionMinVoltage and CutoffVoltage.
     */
    public static final float VOLTAGE_MIN = 3.2f;
    public static final float VOLTAGE_MAX = 8.5f;
    public static final float VOLTAGE_DIS = 0;
    public static final int PROTECTION_TEMPERATURE_MIN = 0;
    public static final int PROTECTION_TEMPERATURE_MAX = 120;
    public static final int MOTOR_RPM_MIN = 0;
    public static final int MOTOR_RPM_MAX = 100000;

    /**
     * Unlike the other enums, it has no numeric code or lookup. toString returns the display text,
     * such as "Swave E2", instead of the constant name.
     */
    public enum DEVICE_TYPE {
        UNDEFINED("Undefined"),
        SWAVE_E("Swave E"),
        SWAVE_W("Swave W"),
        SWAVE_E2("Swave E2"),
        SWAVE_W2("Swave W2");

        private String name;

        DEVICE_TYPE(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * valueOf(int) overloads the compiler-made valueOf(String). It maps codes 0–2 and returns
     * FORWARD_BRAKE for any other code, e.g. 5.
     */
    public enum MOTOR_MODE {
        FORWARD_BRAKE(0),
        FORWARD_BRAKE_REVERSE(1),
        FORWARD_REVERSE(2),
        ;

        private static SparseArray<MOTOR_MODE> array;

        static {
            array = new SparseArray<>();
            for (MOTOR_MODE item : MOTOR_MODE.values()) {
                array.put(item.getInt(), item);
            }
        }

        private int number;

        MOTOR_MODE(int n) {
            number = n;
        }

        public int getInt() {
            return number;
        }

        public static MOTOR_MODE valueOf(int n) {
            return array.get(n, FORWARD_BRAKE);
        }
    }

    /**
     * SparseArray accepts the negative key -1. A code of 0 or any other unmapped value resolves to
     * ROTATION_CW.
     */
    public enum ROTATION_DIRECTION {
        ROTATION_CCW(-1),
        ROTATION_CW(1),
        ;

        private static SparseArray<ROTATION_DIRECTION> array;

        static {
            array = new SparseArray<>();
            for (ROTATION_DIRECTION item : ROTATION_DIRECTION.values()) {
                array.put(item.getInt(), item);
            }
        }

        private int number;

        ROTATION_DIRECTION(int n) {
            number = n;
        }

        public int getInt() {
            return number;
        }

        public static ROTATION_DIRECTION valueOf(int n) {
            return array.get(n, ROTATION_CW);
        }
    }

    /**
     * The code is the frequency number itself, so 16000 maps to MOTOR_PWM_16K, while 12000 is
     * unmapped and falls back to MOTOR_PWM_8K.
     */
    public enum MOTOR_PWM_FREQUENCY {
        MOTOR_PWM_8K(8000),
        MOTOR_PWM_10K(10000),
        MOTOR_PWM_16K(16000),
        MOTOR_PWM_32K(32000),
        ;

        private static SparseArray<MOTOR_PWM_FREQUENCY> array;

        static {
            array = new SparseArray<>();
            for (MOTOR_PWM_FREQUENCY item : MOTOR_PWM_FREQUENCY.values()) {
                array.put(item.getInt(), item);
            }
        }

        private int number;

        MOTOR_PWM_FREQUENCY(int n) {
            number = n;
        }

        public int getInt() {
            return number;
        }

        public static MOTOR_PWM_FREQUENCY valueOf(int n) {
            return array.get(n, MOTOR_PWM_8K);
        }
    }

    /**
     * Same scheme as the motor frequencies. An unmapped number such as 3000 falls back to
     * BRAKE_PWM_500.
     */
    public enum BRAKE_PWM_FREQUENCY {
        BRAKE_PWM_500(500),
        BRAKE_PWM_1K(1000),
        BRAKE_PWM_2K(2000),
        BRAKE_PWM_4K(4000),
        BRAKE_PWM_8K(8000),
        BRAKE_PWM_16K(16000),
        BRAKE_PWM_32K(32000)
        ;

        private static SparseArray<BRAKE_PWM_FREQUENCY> array;

        static {
            array = new SparseArray<>();
            for (BRAKE_PWM_FREQUENCY item : BRAKE_PWM_FREQUENCY.values()) {
                array.put(item.getInt(), item);
            }
        }

        private int number;

        BRAKE_PWM_FREQUENCY(int n) {
            number = n;
        }

        public int getInt() {
            return number;
        }

        public static BRAKE_PWM_FREQUENCY valueOf(int n) {
            return array.get(n, BRAKE_PWM_500);
        }
    }

    /**
     * The fallback for unknown codes is BUTTON_AND_IDLE, which is also the SettingsRegion default.
     */
    public enum POWER_MODE {
        ALWAYS_ON(0),
        BUTTON(1),
        BUTTON_AND_IDLE(2),
        ;

        private static SparseArray<POWER_MODE> array;

        static {
            array = new SparseArray<>();
            for (POWER_MODE item : POWER_MODE.values()) {
                array.put(item.getInt(), item);
            }
        }

        private int number;

        POWER_MODE(int n) {
            number = n;
        }

        public int getInt() {
            return number;
        }

        public static POWER_MODE valueOf(int n) {
            return array.get(n, BUTTON_AND_IDLE);
        }
    }

    /**
     * Public mutable fields that other code fills. The long fields can hold unsigned 32-bit
     * values, such as those readUInt32 returns.
     */
    public static class InitRegion {
        public long InitSignature1;
        public long InitSignature2;
        public DEVICE_TYPE DeviceType;
        public int BootloaderVersion;
        public int FirmwareVersion;
        public int StatusSignature;
        public float Voltage;
        public float Temperature;
        public float Throttle;
        public long MotorRPM;
        public int ErrorCode;

        public InitRegion() {
            resetToDefault();
        }

        public void resetToDefault() {
            InitSignature1 = 0x00000000;
            InitSignature2 = 0x00000000;
            DeviceType = DEVICE_TYPE.UNDEFINED;
            BootloaderVersion = 0x0000;
            FirmwareVersion = 0x0000;
            StatusSignature = 0x00000000;
            Voltage = 0.0f;
            Temperature = 0.0f;
            Throttle = 0.0f;
            MotorRPM = 0;
            ErrorCode = 0x00000000;
        }
    }

    /**
     * Signature, FirmwareVersion and IdleSwitchOffDelay are transient, so Java serialization and
     * any serializer that honours the modifier skip them. The two PWM frequencies are stored as
     * plain ints, so the enum valueOf maps them back.
     */
    public static class SettingsRegion {
        public transient int Signature;
        public transient int FirmwareVersion;
        public MOTOR_MODE MotorMode;
        public ROTATION_DIRECTION RotationDirection;
        public int MotorPwmFrequency;
        public int BrakePwmFrequency;
        public float MaxForward;
        public float MaxReverse;
        public float MaxBrake;
        public float ThrottleBandGap;
        public float DragBrake;
        public float InitialBrake;
        public float Punch1;
        public float Punch2;
        public float PunchSwitch;
        public int ProtectionOffTimeout;
        public float ProtectionMinVoltage;
        public float ProtectionMaxTemperature;
        public float ProtectionLimit;
        public int CutoffTimeout;
        public float CutoffVoltage;
        public float CutoffLimit;
        public float BoostTimingAdvance;
        public float BoostSpeed;
        public float BoostStart;
        public float TurboTimingAdvance;
        public int TurboDelay;
        public float TurboEngage;
        public float TurboDisengage;
        public transient int IdleSwitchOffDelay;
        public POWER_MODE PowerMode;

        public SettingsRegion() {
            resetToDefault();
        }

        /**
         * Bounded fields start at their minimums rather than zero: the timeouts at TIMEOUT_MIN,
         * the voltages at VOLTAGE_MIN and TurboDelay at TURBO_DELAY_MIN. This keeps a fresh object
         * inside the ranges declared above. ProtectionMaxTemperature's 0 equals
         * PROTECTION_TEMPERATURE_MIN.
         */
        public void resetToDefault() {
            Signature = 0x0000;
            FirmwareVersion = 0x0000;
            MotorMode = MOTOR_MODE.FORWARD_BRAKE;
            RotationDirection = ROTATION_DIRECTION.ROTATION_CW;
            MotorPwmFrequency = MOTOR_PWM_FREQUENCY.MOTOR_PWM_8K.getInt();
            BrakePwmFrequency = BRAKE_PWM_FREQUENCY.BRAKE_PWM_500.getInt();
            MaxForward = 0.0f;
            MaxReverse = 0.0f;
            MaxBrake = 0.0f;
            ThrottleBandGap = 0.0f;
            DragBrake = 0.0f;
            InitialBrake = 0.0f;
            Punch1 = 0.0f;
            Punch2 = 0.0f;
            PunchSwitch = 0.0f;
            ProtectionOffTimeout = TIMEOUT_MIN;
            ProtectionMinVoltage = VOLTAGE_MIN;
            ProtectionMaxTemperature = 0.0f;
            ProtectionLimit = 0.0f;
            CutoffTimeout = TIMEOUT_MIN;
            CutoffVoltage = VOLTAGE_MIN;
            CutoffLimit = 0.0f;
            BoostTimingAdvance = 0.0f;
            BoostSpeed = 0.0f;
            BoostStart = 0.0f;
            TurboTimingAdvance = 0.0f;
            TurboDelay = TURBO_DELAY_MIN;
            TurboEngage = 0.0f;
            TurboDisengage = 0.0f;
            // Starts at IDLE_DELAY_DEF (600), not the IDLE_DELAY_DIS value.
            IdleSwitchOffDelay = IDLE_DELAY_DEF;
            PowerMode = POWER_MODE.BUTTON_AND_IDLE;
        }
    }

    /**
     * A plain holder with no constructor, so every field starts at the Java default of 0 or 0.0
     * until filled.
     */
    public static class LogRecord {
        public int Number;
        public int Signature;
        public int ErrorCode;
        public float MinVoltage;
        public float MaxTemperature;
        public int MaxThrottle;
        public long MaxMotorRPM;
        public float MaxTimingAdvance;
    }

    public static class LogRegion {
        /**
         * The list is created once and only cleared on reset, never replaced, so any code holding
         * RecordsList sees it emptied.
         */
        public LinkedList<LogRecord> RecordsList = new LinkedList<>();

        public void resetToDefault() {
            RecordsList.clear();
        }
    }

    /* Data objects */
    public InitRegion INIT_REGION;
    public SettingsRegion SETTINGS_REGION;
    public LogRegion LOG_REGION;

    /**
     * Each region's constructor already applies its defaults, so a new instance needs no separate
     * reset call.
     */
    public ControllerData() {
        INIT_REGION = new InitRegion();
        SETTINGS_REGION = new SettingsRegion();
        LOG_REGION = new LogRegion();
    }

    /**
     * Resets the existing region objects in place, so references to INIT_REGION, SETTINGS_REGION
     * and LOG_REGION held elsewhere stay valid.
     */
    public void resetToDefault() {
        INIT_REGION.resetToDefault();
        SETTINGS_REGION.resetToDefault();
        LOG_REGION.resetToDefault();
    }
}
