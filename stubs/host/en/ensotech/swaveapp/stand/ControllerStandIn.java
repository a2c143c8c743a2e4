package en.ensotech.swaveapp.stand;

import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.Formatter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Stand-in for the motor controller (ESC), not part of the app: its memory regions and the wire
 * protocol it answers, with no transport. A link (BleControllerLink, or a USB one) hands it
 * each request frame the app writes and sends its answer back to the app.
 *
 * API (all methods are thread-safe):
 *   new ControllerStandIn()            a Swave W2, bootloader 14, firmware 24, factory settings,
 *                                      serial Formatter.deviceTypeToSerialNumber(type) + "1A2B3C"
 *   byte[] answer(byte[] request)      what the controller sends back for one request frame:
 *                                      read  -> echo of the request + 6-byte header + N data bytes
 *                                      write -> echo of the request + 6-byte header (the write is
 *                                               applied; SETTINGS@0 "00 00" restores factory
 *                                               settings; CONTROL 0x81 resets the controller,
 *                                               which then runs the images in its FIRMWARE region)
 *                                      CONTROL writes, bad frames, and anything while not
 *                                      answering -> empty array
 *   setAnswering(boolean)              false: the controller stops answering (a hung controller)
 *   get/setDeviceType, get/setBootloaderVersion, get/setFirmwareVersion (0xFFFF = no firmware),
 *                                      each image carries its version in its first word: the
 *                                      bootloader at FIRMWARE 0x0400 (big-endian, as INIT@12), the
 *                                      firmware at FIRMWARE 0x1C00 (little-endian, as INIT@14;
 *                                      erased flash reads 0xFFFF, no firmware); a reset reports
 *                                      these words, the setters write them
 *   getSerialNumber()                  8 upper-case hex chars, as the app reads them from INIT@8
 *   setStatus(volts, degrees, throttle %, rpm), get/setErrorCode(bits)
 *   get/setSettings(SettingsRegion)    the SETTINGS region as the app's settings model
 *   setLogRecord(index, LogRecord)     writes a valid record (signature 0x5341) into LOG slot 0..127
 *   getResetCount()                    CONTROL 0x81 resets received so far
 *   read(region, offset, length)       raw bytes of a region (REGION_* constants), e.g. the
 *                                      FIRMWARE or MIRROR bytes the app wrote
 */
public class ControllerStandIn {
    public static final int REGION_INIT = 0;
    public static final int REGION_SETTINGS = 1;
    public static final int REGION_CONTROL = 2;
    public static final int REGION_FIRMWARE = 3;
    public static final int REGION_MIRROR = 4;
    public static final int REGION_LOG = 5;

    private static final int HEADER_LENGTH = 6;
    private static final int INIT_SIGNATURE_1 = 0x00011000;
    private static final int POWER_WORD_ALWAYS_ON = 0x3A58;
    private static final int LOG_RECORD_SIGNATURE = 0x5341;
    private static final int LOG_RECORD_LENGTH = 16;
    private static final int CONTROL_RESET = 0x81;
    private static final int BOOTLOADER_START = 0x0400;
    private static final int FIRMWARE_START = 0x1C00;

    private final byte[][] mRegions = new byte[6][];
    private ControllerData.DEVICE_TYPE mDeviceType;
    private boolean mAnswering = true;
    private int mResetCount;

    public ControllerStandIn() {
        mRegions[REGION_INIT] = new byte[32];
        mRegions[REGION_SETTINGS] = new byte[88];
        mRegions[REGION_CONTROL] = new byte[1];
        // Flash reads as erased (0xFF) until written; an erased log slot has no valid signature
        mRegions[REGION_FIRMWARE] = filled(0x10000);
        mRegions[REGION_MIRROR] = filled(0x10000);
        mRegions[REGION_LOG] = filled(2048);
        ByteBuffer init = buffer(REGION_INIT);
        init.putInt(0, INIT_SIGNATURE_1);
        setDeviceType(ControllerData.DEVICE_TYPE.SWAVE_W2);
        setBootloaderVersion(14);
        setFirmwareVersion(24);
        setStatus(7.4f, 36.5f, 0f, 0);
        restoreFactorySettings();
    }

    /******************* Protocol **************************/

    public synchronized byte[] answer(byte[] request) {
        if (!mAnswering || request.length < HEADER_LENGTH) return new byte[0];
        int req = request[0] & 0xFF;
        int region = req & 0x0F;
        boolean write = (req & 0x80) != 0;
        int offset = ((request[1] & 0xFF) << 16) | ((request[2] & 0xFF) << 8) | (request[3] & 0xFF);
        int length = request[4] & 0xFF;
        if ((req & 0x70) != 0x50 || region > REGION_LOG || request[5] != 0) return new byte[0];
        byte[] memory = mRegions[region];
        if (offset + length > memory.length) return new byte[0];

        if (!write) {
            if (region == REGION_CONTROL || request.length != HEADER_LENGTH) return new byte[0];
            return frame(request, Arrays.copyOfRange(memory, offset, offset + length));
        }
        if (request.length != HEADER_LENGTH + length || region == REGION_INIT || region == REGION_LOG) {
            return new byte[0];
        }
        byte[] data = Arrays.copyOfRange(request, HEADER_LENGTH, request.length);
        if (region == REGION_CONTROL) {
            // The controller restarts; nothing is sent back for a control write
            if ((data[0] & 0xFF) == CONTROL_RESET) {
                mResetCount++;
                // The restarted controller reports the versions of the images now in its flash
                setBootloaderVersion(buffer(REGION_FIRMWARE).order(ByteOrder.BIG_ENDIAN).getShort(BOOTLOADER_START));
                setFirmwareVersion(buffer(REGION_FIRMWARE).getShort(FIRMWARE_START));
            }
            return new byte[0];
        }
        if (region == REGION_SETTINGS && offset == 0 && length == 2 && data[0] == 0 && data[1] == 0) {
            restoreFactorySettings();
        } else {
            System.arraycopy(data, 0, memory, offset, length);
        }
        return frame(request, new byte[0]);
    }

    public synchronized void setAnswering(boolean answering) {
        mAnswering = answering;
    }

    /******************* INIT **************************/

    public synchronized ControllerData.DEVICE_TYPE getDeviceType() {
        return mDeviceType;
    }

    /** The serial's first byte is the model code of the type; the other three stay. */
    public synchronized void setDeviceType(ControllerData.DEVICE_TYPE deviceType) {
        mDeviceType = deviceType;
        byte[] serial = Formatter.hexStringToBytes(Formatter.deviceTypeToSerialNumber(deviceType) + "1A2B3C");
        System.arraycopy(serial, 0, mRegions[REGION_INIT], 8, 4);
    }

    public synchronized String getSerialNumber() {
        return Formatter.bytesToHexString(read(REGION_INIT, 8, 4)).toUpperCase();
    }

    public synchronized int getBootloaderVersion() {
        return buffer(REGION_INIT).order(ByteOrder.BIG_ENDIAN).getShort(12) & 0xFFFF;
    }

    /** Stored big-endian, unlike every other field. */
    public synchronized void setBootloaderVersion(int version) {
        buffer(REGION_INIT).order(ByteOrder.BIG_ENDIAN).putShort(12, (short) version);
        buffer(REGION_FIRMWARE).order(ByteOrder.BIG_ENDIAN).putShort(BOOTLOADER_START, (short) version);
    }

    public synchronized int getFirmwareVersion() {
        return buffer(REGION_INIT).getShort(14) & 0xFFFF;
    }

    /** Kept both in INIT@14 and SETTINGS@0, as the controller reports it in both. */
    public synchronized void setFirmwareVersion(int version) {
        buffer(REGION_INIT).putShort(14, (short) version);
        buffer(REGION_SETTINGS).putShort(0, (short) version);
        buffer(REGION_FIRMWARE).putShort(FIRMWARE_START, (short) version);
    }

    public synchronized void setStatus(float voltage, float temperature, float throttle, long motorRpm) {
        ByteBuffer init = buffer(REGION_INIT);
        init.putShort(18, (short) Math.round(voltage * 100));
        init.putShort(20, (short) Math.round(temperature * 100));
        init.putShort(22, (short) Math.round(throttle * 100));
        init.putInt(24, (int) motorRpm);
    }

    public synchronized int getErrorCode() {
        return buffer(REGION_INIT).getShort(28) & 0xFFFF;
    }

    public synchronized void setErrorCode(int errorBits) {
        buffer(REGION_INIT).putShort(28, (short) errorBits);
    }

    /******************* SETTINGS **************************/

    public synchronized ControllerData.SettingsRegion getSettings() {
        ByteBuffer b = buffer(REGION_SETTINGS);
        ControllerData.SettingsRegion s = new ControllerData.SettingsRegion();
        s.FirmwareVersion = b.getShort(0) & 0xFFFF;
        s.MotorMode = ControllerData.MOTOR_MODE.valueOf(b.get(2) & 0xFF);
        s.RotationDirection = ControllerData.ROTATION_DIRECTION.valueOf(b.get(3));
        s.MotorPwmFrequency = b.getShort(4) & 0xFFFF;
        s.BrakePwmFrequency = b.getShort(6) & 0xFFFF;
        s.MaxForward = b.getShort(8) / 100f;
        s.MaxReverse = b.getShort(10) / 100f;
        s.MaxBrake = b.getShort(12) / 100f;
        s.ThrottleBandGap = b.getShort(14) / 100f;
        s.DragBrake = b.getShort(16) / 100f;
        s.InitialBrake = b.getShort(18) / 100f;
        s.Punch1 = b.getShort(20) / 100f;
        s.Punch2 = b.getShort(22) / 100f;
        s.PunchSwitch = b.getShort(24) / 100f;
        s.ProtectionOffTimeout = b.getShort(26) & 0xFFFF;
        s.ProtectionMinVoltage = (b.getShort(28) & 0xFFFF) / 100f;
        s.ProtectionMaxTemperature = (b.getShort(30) & 0xFFFF) / 100f;
        s.ProtectionLimit = b.getShort(32) / 100f;
        s.CutoffTimeout = b.getShort(34) & 0xFFFF;
        s.CutoffVoltage = (b.getShort(36) & 0xFFFF) / 100f;
        s.CutoffLimit = b.getShort(38) / 100f;
        s.BoostTimingAdvance = b.getShort(40) / 100f;
        s.BoostSpeed = b.getShort(42) / 100f;
        s.BoostStart = b.getShort(44) / 100f;
        s.TurboTimingAdvance = b.getShort(46) / 100f;
        s.TurboDelay = b.getShort(48) & 0xFFFF;
        s.TurboEngage = b.getShort(50) / 100f;
        s.TurboDisengage = b.getShort(52) / 100f;
        s.IdleSwitchOffDelay = b.getShort(54) & 0xFFFF;
        s.Signature = b.getShort(80) & 0xFFFF;
        s.PowerMode = (b.getShort(82) & 0xFFFF) == POWER_WORD_ALWAYS_ON ? ControllerData.POWER_MODE.ALWAYS_ON
                : s.IdleSwitchOffDelay == 0 ? ControllerData.POWER_MODE.BUTTON
                : ControllerData.POWER_MODE.BUTTON_AND_IDLE;
        return s;
    }

    /** Everything but the firmware version (SETTINGS@0), which the firmware sets. */
    public synchronized void setSettings(ControllerData.SettingsRegion s) {
        ByteBuffer b = buffer(REGION_SETTINGS);
        b.put(2, (byte) s.MotorMode.getInt());
        b.put(3, (byte) s.RotationDirection.getInt());
        b.putShort(4, (short) s.MotorPwmFrequency);
        b.putShort(6, (short) s.BrakePwmFrequency);
        float[] block = {s.MaxForward, s.MaxReverse, s.MaxBrake, s.ThrottleBandGap, s.DragBrake,
                s.InitialBrake, s.Punch1, s.Punch2, s.PunchSwitch};
        for (int i = 0; i < block.length; i++) b.putShort(8 + 2 * i, hundredths(block[i]));
        b.putShort(26, (short) s.ProtectionOffTimeout);
        b.putShort(28, hundredths(s.ProtectionMinVoltage));
        b.putShort(30, hundredths(s.ProtectionMaxTemperature));
        b.putShort(32, hundredths(s.ProtectionLimit));
        b.putShort(34, (short) s.CutoffTimeout);
        b.putShort(36, hundredths(s.CutoffVoltage));
        b.putShort(38, hundredths(s.CutoffLimit));
        b.putShort(40, hundredths(s.BoostTimingAdvance));
        b.putShort(42, hundredths(s.BoostSpeed));
        b.putShort(44, hundredths(s.BoostStart));
        b.putShort(46, hundredths(s.TurboTimingAdvance));
        b.putShort(48, (short) s.TurboDelay);
        b.putShort(50, hundredths(s.TurboEngage));
        b.putShort(52, hundredths(s.TurboDisengage));
        b.putShort(54, (short) s.IdleSwitchOffDelay);
        b.putShort(80, (short) s.Signature);
        b.putShort(82, (short) (s.PowerMode == ControllerData.POWER_MODE.ALWAYS_ON ? POWER_WORD_ALWAYS_ON : 0));
    }

    /** The controller's factory settings, also restored by the app's settings reset. */
    public synchronized void restoreFactorySettings() {
        ControllerData.SettingsRegion s = new ControllerData.SettingsRegion();
        s.MotorMode = ControllerData.MOTOR_MODE.FORWARD_BRAKE_REVERSE;
        s.RotationDirection = ControllerData.ROTATION_DIRECTION.ROTATION_CW;
        s.MotorPwmFrequency = 16000;
        s.BrakePwmFrequency = 2000;
        s.MaxForward = 100f;
        s.MaxReverse = 50f;
        s.MaxBrake = 100f;
        s.ThrottleBandGap = 5f;
        s.DragBrake = 0f;
        s.InitialBrake = 10f;
        s.Punch1 = 50f;
        s.Punch2 = 70f;
        s.PunchSwitch = 30f;
        s.ProtectionOffTimeout = 3000;
        s.ProtectionMinVoltage = 5f;
        s.ProtectionMaxTemperature = 90f;
        s.ProtectionLimit = 30f;
        s.CutoffTimeout = 2000;
        s.CutoffVoltage = 6.4f;
        s.CutoffLimit = 50f;
        s.BoostTimingAdvance = 30f;
        s.BoostSpeed = 50f;
        s.BoostStart = 20f;
        s.TurboTimingAdvance = 15f;
        s.TurboDelay = 300;
        s.TurboEngage = 50f;
        s.TurboDisengage = 80f;
        s.IdleSwitchOffDelay = 600;
        s.PowerMode = ControllerData.POWER_MODE.BUTTON_AND_IDLE;
        setSettings(s);
    }

    /******************* LOG, CONTROL, raw **************************/

    public synchronized void setLogRecord(int index, ControllerData.LogRecord r) {
        ByteBuffer b = buffer(REGION_LOG);
        int at = index * LOG_RECORD_LENGTH;
        b.putShort(at, (short) r.Number);
        b.putShort(at + 2, (short) LOG_RECORD_SIGNATURE);
        b.putShort(at + 4, hundredths(r.MinVoltage));
        b.putShort(at + 6, hundredths(r.MaxTemperature));
        b.putInt(at + 8, (int) r.MaxMotorRPM);
        b.putShort(at + 12, hundredths(r.MaxTimingAdvance));
        b.put(at + 14, (byte) r.ErrorCode);
        b.put(at + 15, (byte) r.MaxThrottle);
    }

    public synchronized int getResetCount() {
        return mResetCount;
    }

    public synchronized byte[] read(int region, int offset, int length) {
        return Arrays.copyOfRange(mRegions[region], offset, offset + length);
    }

    /******************* Methods **************************/

    private static byte[] frame(byte[] request, byte[] data) {
        byte[] answer = new byte[request.length + HEADER_LENGTH + data.length];
        System.arraycopy(request, 0, answer, 0, request.length);
        System.arraycopy(request, 0, answer, request.length, HEADER_LENGTH);
        System.arraycopy(data, 0, answer, request.length + HEADER_LENGTH, data.length);
        return answer;
    }

    private ByteBuffer buffer(int region) {
        return ByteBuffer.wrap(mRegions[region]).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static short hundredths(float value) {
        return (short) Math.round(value * 100);
    }

    private static byte[] filled(int size) {
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) 0xFF);
        return bytes;
    }
}
