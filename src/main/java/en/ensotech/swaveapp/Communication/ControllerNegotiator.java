/*
 * Drives the request and response exchange with the controller through one packet queue, taking
 * its input from event-bus events and posting results back to the bus. A timer turns the codes in
 * mRequestList into read packets on each tick. The response handlers swap that list from system
 * reads to settings reads and then to status reads, so polling moves through those stages by
 * itself. Bus events for loading, saving or resetting settings, writing firmware and reading the
 * log clear that list, empty the queue and queue a batch of packets, and the count of packets left
 * in the batch drives the progress events. Each response is checked against its request, routed by
 * access type, region and offset, and parsed into the shared data held by EscCommunicator. A write
 * batch ends with a controller reset packet and a delayed restart of polling.
 */
package en.ensotech.swaveapp.Communication;

import android.util.Log;

import en.ensotech.swaveapp.BusEvents.ControllerDataUpdatingEvent;
import en.ensotech.swaveapp.BusEvents.DataExchangeEvent;
import en.ensotech.swaveapp.BusEvents.ProgressChangedEvent;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Communication.ControllerData.DEVICE_TYPE;
import en.ensotech.swaveapp.Communication.ControllerData.MOTOR_MODE;
import en.ensotech.swaveapp.Communication.ControllerData.POWER_MODE;
import en.ensotech.swaveapp.Communication.ControllerData.ROTATION_DIRECTION;
import en.ensotech.swaveapp.EscCommunicator;
import en.ensotech.swaveapp.Formatter;
import en.ensotech.swaveapp.Packets.AbstractSwavePacket;
import en.ensotech.swaveapp.Packets.AbstractSwavePacket.ACCESS_TYPE;
import en.ensotech.swaveapp.Packets.AbstractSwavePacket.REGION;
import en.ensotech.swaveapp.Packets.RequestSwavePacket;
import en.ensotech.swaveapp.Packets.ResponseSwavePacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ControllerNegotiator {

    private static final String TAG = "ControllerNegotiator";

    /**
     * Period of the polling timer. Every 300 ms each code in mRequestList becomes one read packet,
     * so a list holding the two system codes puts two packets in the queue per tick.
     */
    private final static int COMMUNICATION_TIMEOUT = 300; // in ms

    /**
     * Delay between pushing the controller reset packet and restarting polling. The matching
     * completion event with flag true is posted at the same moment.
     */
    private final static int RESET_TIMEOUT = 3000; // in ms

    /**
     * Local request codes, used only as keys in createReadRequestPacket and never sent as they
     * are. Each one maps to an 8-byte read: 100 reads INIT offset 0 and 101 reads INIT offset 8.
     */
    private static final int READ_SYSTEM_1_DATA_COMMAND = 100;
    private static final int READ_SYSTEM_2_DATA_COMMAND = 101;

    /**
     * Status codes map to INIT offsets 16 and 24, the blocks parsed by onGetStatusData1 and
     * onGetStatusData2.
     */
    private static final int READ_STATUS_1_DATA_COMMAND = 105;
    private static final int READ_STATUS_2_DATA_COMMAND = 106;

    /**
     * Settings codes map to SETTINGS offsets 0 to 48 in steps of 8, except 117, which reads offset
     * 80.
     */
    private static final int READ_SETTINGS_1_DATA_COMMAND = 110;
    private static final int READ_SETTINGS_2_DATA_COMMAND = 111;
    private static final int READ_SETTINGS_3_DATA_COMMAND = 112;
    private static final int READ_SETTINGS_4_DATA_COMMAND = 113;
    private static final int READ_SETTINGS_5_DATA_COMMAND = 114;
    private static final int READ_SETTINGS_6_DATA_COMMAND = 115;
    private static final int READ_SETTINGS_7_DATA_COMMAND = 116;
    private static final int READ_SETTINGS_8_DATA_COMMAND = 117;

    /**
     * Size of the LOG region that createReadLogPackets walks. 2048 bytes gives 128 requests of 16
     * bytes or 256 requests of 8 bytes, depending on the bootloader version.
     */
    private static final int LOG_REGION_SIZE = 2048; // in bytes

    // timer command list, changed by bus handlers while the timer thread reads it
    private List<Integer> mRequestList = Collections.synchronizedList(new LinkedList<Integer>());

    /**
     * Queue that carries packets to the controller. This class fills it with putPackets and
     * putPacket, adds single packets at the front with pushPacket, empties it with removePackets
     * and reports each response outcome back to it.
     */
    private PacketQueue mPacketQueue = new PacketQueue();

    /**
     * The current write batch or log-read batch. Its size is the denominator of every progress
     * percentage, and onFirmwareSaveErrorEvent scans it again, so it keeps its contents until the
     * next batch clears it.
     */
    private List<RequestSwavePacket> mQueuePacketsList = new LinkedList<>();
    /**
     * Packets of the current batch still waiting for an accepted response. Each progress handler
     * decrements it, and the batch is finished when it reaches zero.
     */
    private int mQueuePacketsLeft;
    /**
     * Set for each firmware batch: true unless the event carried a bootloader image. The delayed
     * task in onFirmwareDataUpdated reads it to decide whether polling restarts.
     */
    private boolean mResetNeeded;

    /**
     * Polling timer. startCommunication creates it, and stopCommunication cancels it and sets it
     * back to null.
     */
    private Timer mSendRequestTimer;

    /**
     * Registers for bus events and seeds the request list before the timer starts. The timer's
     * first run has no delay, so it already queues the two system reads, and their responses find
     * the handlers registered.
     */
    public void startCommunication()
    {
        // subscribe to bus events
        EventBus.getDefault().register(this);

        // do first reset
        resetRequestList();

        // start packets queue
        mPacketQueue.run();

        // start timer for sending requests
        mSendRequestTimer = new Timer();
        // Repeating schedule with no initial delay. onTimerTimeout runs on the timer's own thread,
        // not on a bus thread.
        mSendRequestTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimerTimeout();
                }
            }, 0, COMMUNICATION_TIMEOUT);
    }

    /**
     * The registration check and the null check let this run for the bus and the timer when they
     * were never started or were already stopped.
     */
    public void stopCommunication()
    {
        // unregister to free resources
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        // stop timer
        if (mSendRequestTimer != null) {
            mSendRequestTimer.cancel();
            mSendRequestTimer = null;
        }

        // destroy queue
        mPacketQueue.stop();
    }

    /**
     * Restarts polling at its first stage: only the two system reads are requested, and
     * onGetSystemData2 later replaces them with settings reads. Called at start, after a log load
     * ends or fails, and from the delayed tasks that follow a controller reset.
     */
    private void resetRequestList()
    {
        if (!mRequestList.isEmpty())
            mRequestList.clear();

        // these commands are necessary for correct exchange
        mRequestList.add(READ_SYSTEM_1_DATA_COMMAND);
        mRequestList.add(READ_SYSTEM_2_DATA_COMMAND);
    }

    /**
     * Copies the list into an array once, so bus handlers that clear or refill mRequestList on
     * other threads do not disturb the loop. A code without a case gives null and is skipped. When
     * the list is empty, as during a save or a firmware write, nothing is queued on that tick.
     */
    private void onTimerTimeout()
    {
        List<RequestSwavePacket> requestList = new LinkedList<>();

        // queue packets for all current requests, read from one copy of the list
        for (Integer requestCode : mRequestList.toArray(new Integer[0]))
        {
            RequestSwavePacket packet = createReadRequestPacket(requestCode);

            if (packet != null)
                requestList.add(packet);
        }

        if (!requestList.isEmpty())
            mPacketQueue.putPackets(requestList);
    }

    /**
     * Maps a request code to an 8-byte read in INIT or SETTINGS. onResponseAssembledEvent later
     * switches on the offset chosen here, so a new code needs a matching offset case there.
     * Unknown codes return null.
     */
    private RequestSwavePacket createReadRequestPacket(int requestCode)
    {
        RequestSwavePacket requestPacket = null;

        switch (requestCode)
        {
        case READ_SYSTEM_1_DATA_COMMAND:
            requestPacket = new RequestSwavePacket(ACCESS_TYPE.READ, REGION.INIT, 0, 8);
            break;
        case READ_SYSTEM_2_DATA_COMMAND:
            requestPacket = new RequestSwavePacket(ACCESS_TYPE.READ, REGION.INIT, 8, 8);
            break;

        case READ_STATUS_1_DATA_COMMAND:
            requestPacket = new RequestSwavePacket(ACCESS_TYPE.READ, REGION.INIT, 16, 8);
            break;
        case READ_STATUS_2_DATA_COMMAND:
            requestPacket = new RequestSwavePacket(ACCESS_TYPE.READ, REGION.INIT, 24, 8);
            break;

        case READ_SETTINGS_1_DATA_COMMAND:
            requestPacket = new RequestSwavePacket(ACCESS_TYPE.READ, REGION.SETTINGS, 0, 8);
            break;
        case READ_SETTINGS_2_DATA_COMMAND:
            requestPacket = new RequestSwavePacket(ACCESS_TYPE.READ, REGION.SETTINGS, 8, 8);
            break;
        case READ_SETTINGS_3_DATA_COMMAND:
            requestPacket = new RequestSwavePacket(ACCESS_TYPE.READ, REGION.SETTINGS, 16, 8);
            break;
        case READ_SETTINGS_4_DATA_COMMAND:
            requestPacket = new RequestSwavePacket(ACCESS_TYPE.READ, REGION.SETTINGS, 24, 8);
            break;
        case READ_SETTINGS_5_DATA_COMMAND:
            requestPacket = new RequestSwavePacket(ACCESS_TYPE.READ, REGION.SETTINGS, 32, 8);
            break;
        case READ_SETTINGS_6_DATA_COMMAND:
            requestPacket = new RequestSwavePacket(ACCESS_TYPE.READ, REGION.SETTINGS, 40, 8);
            break;
        case READ_SETTINGS_7_DATA_COMMAND:
            requestPacket = new RequestSwavePacket(ACCESS_TYPE.READ, REGION.SETTINGS, 48, 8);
            break;
        case READ_SETTINGS_8_DATA_COMMAND:
            requestPacket = new RequestSwavePacket(ACCESS_TYPE.READ, REGION.SETTINGS, 80, 8);
            break;
        }

        return requestPacket;
    }

    /**
     * Drops pending requests and restarts regular reading from system data.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onLoadSettingsDataEvent(ControllerDataUpdatingEvent.LoadSettingsDataEvent event)
    {
        // With the list cleared, the next timer tick cannot queue reads from the old stage.
        // resetRequestList then starts again from system data, which leads through the settings
        // reads that refill both settings copies.
        mRequestList.clear();

        // Empties the packet queue, so packets still queued from the old stage are dropped before
        // polling restarts.
        mPacketQueue.removePackets();

        resetRequestList();
    }

    /**
     * Writes the edited settings from getCurrentSettings as one batch of seven or eight write
     * packets, then posts progress 0. onSettingsDataUpdated counts the responses and resets the
     * controller when the remaining count reaches zero.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSaveSettingsDataEvent(ControllerDataUpdatingEvent.SaveSettingsDataEvent event)
    {
        // With the request list empty the timer queues nothing, so no reads mix with the writes.
        // Polling restarts only from the delayed task in onSettingsDataUpdated.
        mRequestList.clear();

        //
        // Read requests are interrupted by the intention to save new settings
        //

        mPacketQueue.removePackets();

        // NOTE: split different data groups into separate packets to avoid
        // simultanous write to multiple memory regions. But it's not very good
        // thing as it may introduce complexity to protocol implementation on
        // controller side.

        //
        // Put write packets
        //

        ControllerData.SettingsRegion settingsData = EscCommunicator.getInstance().getCurrentSettings();

        // The batch list is reused, so clearing it drops the previous write batch or log batch.
        // Its size is what the progress percentage is measured against.
        mQueuePacketsList.clear();

        // Packets are added in ascending offset order, 2 through 48, and each one covers a block
        // that one of onGetSettingsData1 to onGetSettingsData7 reads.
        mQueuePacketsList.add(createWriteSettingsPacket1(settingsData));

        mQueuePacketsList.add(createWriteSettingsPacket2(settingsData));

        mQueuePacketsList.add(createWriteSettingsPacket3(settingsData));

        mQueuePacketsList.add(createWriteSettingsPacket4(settingsData));

        mQueuePacketsList.add(createWriteSettingsPacket5(settingsData));

        mQueuePacketsList.add(createWriteSettingsPacket6(settingsData));

        mQueuePacketsList.add(createWriteSettingsPacket7(settingsData));

        ControllerData.InitRegion initData = EscCommunicator.getInstance().getEscInitData();

        // Same device and version test that adds READ_SETTINGS_8 in onGetSystemData2, so the
        // sleep-mode word is written only to controllers that are also asked for it. Example:
        // SWAVE_W with bootloader 14 and firmware 24 gets eight packets; with firmware 23 it gets
        // seven.
        if (initData.DeviceType == DEVICE_TYPE.SWAVE_W2 ||
            initData.DeviceType == DEVICE_TYPE.SWAVE_W && initData.BootloaderVersion >= 14 && initData.FirmwareVersion >= 24 ||
            initData.DeviceType == DEVICE_TYPE.SWAVE_E2 && initData.BootloaderVersion >= 14 && initData.FirmwareVersion >= 24)
            mQueuePacketsList.add(createWriteSettingsPacket8(settingsData));

        // Set before queueing, so the counter is ready before any response for this batch is
        // handled.
        mQueuePacketsLeft = mQueuePacketsList.size();

        mPacketQueue.putPackets(mQueuePacketsList);

        // send progress info
        EventBus.getDefault().post(new ProgressChangedEvent(0));
    }

    /**
     * Creates write request with data except signature
     */
    private RequestSwavePacket createWriteSettingsPacket1(ControllerData.SettingsRegion settingsData)
    {
        // Writes 6 bytes at offset 2 and leaves the firmware-version word at offset 0, which
        // onGetSettingsData1 reads, untouched. The fields follow the same order that method reads
        // them.
        ByteBuffer sendBuffer = ByteBuffer.allocate(6);
        sendBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerBuffer.writeUInt8(sendBuffer, (short) settingsData.MotorMode.getInt());

        ControllerBuffer.writeInt8(sendBuffer, (byte) settingsData.RotationDirection.getInt());

        ControllerBuffer.writeUInt16(sendBuffer, settingsData.MotorPwmFrequency);
        ControllerBuffer.writeUInt16(sendBuffer, settingsData.BrakePwmFrequency);

        return new RequestSwavePacket(ACCESS_TYPE.WRITE, REGION.SETTINGS, 2, 6, sendBuffer.array());
    }

    /**
     * Creates write request with data except signature
     */
    private RequestSwavePacket createWriteSettingsPacket2(ControllerData.SettingsRegion settingsData)
    {
        // Field order matches onGetSettingsData2, so a value written here comes back in the same
        // field on the next read of offset 8.
        ByteBuffer sendBuffer = ByteBuffer.allocate(8);
        sendBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerBuffer.writeSprc_t(sendBuffer, settingsData.MaxForward);

        ControllerBuffer.writeSprc_t(sendBuffer, settingsData.MaxReverse);

        ControllerBuffer.writeSprc_t(sendBuffer, settingsData.MaxBrake);

        ControllerBuffer.writeSprc_t(sendBuffer, settingsData.ThrottleBandGap);

        return new RequestSwavePacket(ACCESS_TYPE.WRITE, REGION.SETTINGS, 8, 8, sendBuffer.array());
    }

    /**
     * Creates write request with data except signature
     */
    private RequestSwavePacket createWriteSettingsPacket3(ControllerData.SettingsRegion settingsData)
    {
        // Same layout as onGetSettingsData3 reads at offset 16.
        ByteBuffer sendBuffer = ByteBuffer.allocate(8);
        sendBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerBuffer.writeSprc_t(sendBuffer, settingsData.DragBrake);

        ControllerBuffer.writeSprc_t(sendBuffer, settingsData.InitialBrake);

        ControllerBuffer.writeSprc_t(sendBuffer, settingsData.Punch1);

        ControllerBuffer.writeSprc_t(sendBuffer, settingsData.Punch2);

        return new RequestSwavePacket(ACCESS_TYPE.WRITE, REGION.SETTINGS, 16, 8, sendBuffer.array());
    }

    /**
     * Creates write request with data except signature
     */
    private RequestSwavePacket createWriteSettingsPacket4(ControllerData.SettingsRegion settingsData)
    {
        // Mirrors onGetSettingsData4: one percentage, one 16-bit timeout and two measurement
        // values, in that order, at offset 24.
        ByteBuffer sendBuffer = ByteBuffer.allocate(8);
        sendBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerBuffer.writeSprc_t(sendBuffer, settingsData.PunchSwitch);

        ControllerBuffer.writeUInt16(sendBuffer, settingsData.ProtectionOffTimeout);

        ControllerBuffer.writeSmeas_t(sendBuffer, settingsData.ProtectionMinVoltage);

        ControllerBuffer.writeSmeas_t(sendBuffer, settingsData.ProtectionMaxTemperature);

        return new RequestSwavePacket(ACCESS_TYPE.WRITE, REGION.SETTINGS, 24, 8, sendBuffer.array());
    }

    /**
     * Creates write request with data except signature
     */
    private RequestSwavePacket createWriteSettingsPacket5(ControllerData.SettingsRegion settingsData)
    {
        // Mirrors onGetSettingsData5 at offset 32.
        ByteBuffer sendBuffer = ByteBuffer.allocate(8);
        sendBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerBuffer.writeSprc_t(sendBuffer, settingsData.ProtectionLimit);

        ControllerBuffer.writeUInt16(sendBuffer, settingsData.CutoffTimeout);

        ControllerBuffer.writeSmeas_t(sendBuffer, settingsData.CutoffVoltage);

        ControllerBuffer.writeSprc_t(sendBuffer, settingsData.CutoffLimit);

        return new RequestSwavePacket(ACCESS_TYPE.WRITE, REGION.SETTINGS, 32, 8, sendBuffer.array());
    }

    /**
     * Creates write request with data except signature
     */
    private RequestSwavePacket createWriteSettingsPacket6(ControllerData.SettingsRegion settingsData)
    {
        // Mirrors onGetSettingsData6 at offset 40.
        ByteBuffer sendBuffer = ByteBuffer.allocate(8);
        sendBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerBuffer.writeSprc_t(sendBuffer, settingsData.BoostTimingAdvance);

        ControllerBuffer.writeSprc_t(sendBuffer, settingsData.BoostSpeed);

        ControllerBuffer.writeSprc_t(sendBuffer, settingsData.BoostStart);

        ControllerBuffer.writeSprc_t(sendBuffer, settingsData.TurboTimingAdvance);

        return new RequestSwavePacket(ACCESS_TYPE.WRITE, REGION.SETTINGS, 40, 8, sendBuffer.array());
    }

    /**
     * Creates write request with data except signature
     */
    private RequestSwavePacket createWriteSettingsPacket7(ControllerData.SettingsRegion settingsData)
    {
        // Besides encoding the block at offset 48, this overwrites IdleSwitchOffDelay in the
        // settings object it is given. The value is derived from PowerMode and the device, not
        // taken from what was read.
        ByteBuffer sendBuffer = ByteBuffer.allocate(8);
        sendBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerBuffer.writeUInt16(sendBuffer, settingsData.TurboDelay);

        ControllerBuffer.writeSprc_t(sendBuffer, settingsData.TurboEngage);

        ControllerBuffer.writeSprc_t(sendBuffer, settingsData.TurboDisengage);

        ControllerData.InitRegion initData = EscCommunicator.getInstance().getEscInitData();

        // The default delay is used when the mode is BUTTON_AND_IDLE or the device gets no
        // sleep-mode packet; otherwise the delay is disabled. Together with packet 8, the three
        // modes survive a read-back in onGetSettingsData8. ALWAYS_ON writes sleep disabled and
        // idle disabled and reads back as ALWAYS_ON. BUTTON writes sleep default and idle disabled
        // and reads back as BUTTON. BUTTON_AND_IDLE writes both defaults and reads back as
        // BUTTON_AND_IDLE.
        if (settingsData.PowerMode == POWER_MODE.BUTTON_AND_IDLE ||
            initData.DeviceType == DEVICE_TYPE.SWAVE_E ||
            (initData.DeviceType == DEVICE_TYPE.SWAVE_W && (initData.BootloaderVersion < 14 || initData.FirmwareVersion < 24)) ||
            (initData.DeviceType == DEVICE_TYPE.SWAVE_E2 && (initData.BootloaderVersion < 14 || initData.FirmwareVersion < 24)))
            settingsData.IdleSwitchOffDelay = ControllerData.IDLE_DELAY_DEF;
        else
            settingsData.IdleSwitchOffDelay = ControllerData.IDLE_DELAY_DIS;

        ControllerBuffer.writeUInt16(sendBuffer, settingsData.IdleSwitchOffDelay);

        return new RequestSwavePacket(ACCESS_TYPE.WRITE, REGION.SETTINGS, 48, 8, sendBuffer.array());
    }

    /**
     * Creates write request only with signature
     */
    private RequestSwavePacket createWriteSettingsPacket8(ControllerData.SettingsRegion settingsData)
    {
        ByteBuffer sendBuffer = ByteBuffer.allocate(2);
        sendBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Only ALWAYS_ON disables sleep. BUTTON and BUTTON_AND_IDLE both write the default, and
        // onGetSettingsData8 tells them apart by IdleSwitchOffDelay.
        int sleepMode = settingsData.PowerMode == POWER_MODE.ALWAYS_ON ? ControllerData.SLEEP_MODE_DIS : ControllerData.SLEEP_MODE_DEF;

        ControllerBuffer.writeUInt16(sendBuffer, sleepMode);

        // This writes the second 16-bit word of the block read at offset 80 (80 + 2 = 82).
        // onGetSettingsData8 reads it back as sleepMode, leaving the Signature word at 80
        // untouched.
        return new RequestSwavePacket(ACCESS_TYPE.WRITE, REGION.SETTINGS, 82, 2, sendBuffer.array());
    }

    /**
     * Asks the controller to reset its settings by writing a two-byte block at SETTINGS offset 0.
     * Polling stops here and restarts only in the delayed task of onSettingsDataReset.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onResetSettingsDataEvent(ControllerDataUpdatingEvent.ResetSettingsDataEvent event)
    {
        mRequestList.clear();

        //
        // Read requests are interrupted by the intention to reset settings
        //

        mPacketQueue.removePackets();

        //
        // Put write packet
        //

        ByteBuffer sendBuffer = ByteBuffer.allocate(2);
        sendBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // No other settings packet writes offset 0, because the save batch starts at 2. That is
        // how onResponseAssembledEvent tells a reset response from a save response. The buffer is
        // sent as allocated, with nothing put into it.
        RequestSwavePacket requestPacket = new RequestSwavePacket(ACCESS_TYPE.WRITE, REGION.SETTINGS, 0, 2, sendBuffer.array());

        mPacketQueue.putPacket(requestPacket);
    }

    /**
     * Builds the firmware batch from mirror packets, when the device takes them, followed by the
     * S-record lines of the event, then posts progress 0. mResetNeeded records whether polling
     * restarts after the final controller reset.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSaveFirmwareDataEvent(ControllerDataUpdatingEvent.SaveFirmwareDataEvent event)
    {
        mRequestList.clear();

        mPacketQueue.removePackets();

        //
        // Put write packets
        //

        mQueuePacketsList.clear();

        ControllerData.InitRegion initData = EscCommunicator.getInstance().getEscInitData();

        // SWAVE_W2 always gets one mirror write per sector ahead of the firmware data; SWAVE_W and
        // SWAVE_E2 need bootloader 6 or later. These packets count toward mQueuePacketsLeft and
        // progress too.
        if (initData.DeviceType == DEVICE_TYPE.SWAVE_W2 ||
            initData.DeviceType == DEVICE_TYPE.SWAVE_W && initData.BootloaderVersion >= 6 ||
            initData.DeviceType == DEVICE_TYPE.SWAVE_E2 && initData.BootloaderVersion >= 6)
            mQueuePacketsList.addAll(createWriteMirrorPackets());

        // Lines are handled in the given order. Each line adds zero or more packets of at most 8
        // bytes, and lines that are not S1 records add none.
        for (String firmwareLine : event.getData())
        {
            mQueuePacketsList.addAll(createWriteFirmwarePackets(firmwareLine));
        }

        mQueuePacketsLeft = mQueuePacketsList.size();

        mResetNeeded = !event.isBootloader();

        // An empty batch queues nothing, and only the progress event below is posted.
        if (mQueuePacketsList.size() > 0)
            mPacketQueue.putPackets(mQueuePacketsList);

        // send progress info
        EventBus.getDefault().post(new ProgressChangedEvent(0));
    }

    /**
     * Builds one single-byte MIRROR write per sector, from FIRMWARE_START_OFFSET up to but not
     * including FIRMWARE_END_OFFSET, in steps of SECTOR_SIZE. Every packet is built from the same
     * one-byte array, and nothing is written into it.
     */
    private List<RequestSwavePacket> createWriteMirrorPackets()
    {
        List<RequestSwavePacket> packetsList = new LinkedList<>();

        ByteBuffer sendBuffer = ByteBuffer.allocate(1);
        sendBuffer.order(ByteOrder.LITTLE_ENDIAN);

        for (int mirrorOffset = AbstractSwavePacket.FIRMWARE_START_OFFSET; mirrorOffset < AbstractSwavePacket.FIRMWARE_END_OFFSET; mirrorOffset += AbstractSwavePacket.SECTOR_SIZE)
        {
            packetsList.add(new RequestSwavePacket(ACCESS_TYPE.WRITE, REGION.MIRROR, mirrorOffset, 1, sendBuffer.array()));
        }

        return packetsList;
    }

    /**
     * Turns one S-record line into FIRMWARE write packets of at most 8 bytes, each at the address
     * its bytes belong to. Lines not starting with S, and S lines of any type other than 1, give
     * an empty list. A malformed hex field makes Integer.parseInt throw NumberFormatException.
     */
    private List<RequestSwavePacket> createWriteFirmwarePackets(String firmwareLine)
    {
        List<RequestSwavePacket> packetsList = new LinkedList<>();

        if (firmwareLine.startsWith("S"))
        {
            // The digit after S is read as hex and gives the record type. Only type 1, with a
            // 16-bit address, becomes packets.
            int lineType = Integer.parseInt(firmwareLine.substring(1, 2), 16);
            if (lineType == 1)
            {
                // format line is thus: S1 LL AAAA DD CC
                // LL: byte count of address, data and CRC, 8bit
                // AAAA: data address, 16bit
                // DD: data, 8 bit, n bytes
                // CC: CRC, 8 bit
                int dataLength = Integer.parseInt(firmwareLine.substring(2, 4), 16) - 2 - 1; // without address and CRC
                int dataOffset = Integer.parseInt(firmwareLine.substring(4, 8), 16);
                int dataIndex = 8; // data starts after "S1", LL and AAAA
                // Example: a line with LL 0x13 and address 0x0100 has 19 - 3 = 16 data bytes. That
                // gives 8 bytes at 0x0100 from string index 8 to 24, then 8 bytes at 0x0108 from
                // index 24 to 40. The CC digits after the data are never read, and a remainder of
                // 5 bytes would give a final 5-byte packet.
                while (dataLength > 0)
                {
                    int dataPackLength = dataLength > 8 ? 8 : dataLength;
                    int newDataIndex = dataIndex + dataPackLength * 2; // 1 byte is 2 digits in hex
                    String dataSection = firmwareLine.substring(dataIndex, newDataIndex);

                    byte[] firmwareData = Formatter.hexStringToBytes(dataSection);

                    packetsList.add(new RequestSwavePacket(ACCESS_TYPE.WRITE, REGION.FIRMWARE, dataOffset, dataPackLength, firmwareData));

                    dataLength -= dataPackLength;
                    dataOffset += dataPackLength;
                    dataIndex = newDataIndex;
                }
            }
        }

        return packetsList;
    }

    /**
     * Re-sends the packets of one failed sector. It scans the batch in order, collects each packet
     * whose sector equals the reported one and hands them to pushPackets. The scan stops at the
     * first FIRMWARE packet past that sector; packets of other regions with a higher sector are
     * passed over without stopping it.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFirmwareSaveErrorEvent(ControllerDataUpdatingEvent.FirmwareSaveErrorEvent event)
    {
        int errorSector = event.getErrorSector();

        List<RequestSwavePacket> packetsList = new LinkedList<>();

        for (RequestSwavePacket packet : mQueuePacketsList)
        {
            int packetSector = packet.getSector();

            if (packetSector == errorSector)
            {
                packetsList.add(packet);
            }
            else
            if (packetSector > errorSector)
            {
                // if current packet is not a firmware packet then we don't break
                // the loop, because other regions may be interleaved with firmware region
                if (packet.getRegion() == REGION.FIRMWARE)
                    break;
            }
        }

        // Each resent packet will be counted down again, and the event's removed count is taken
        // off. Example: 8 packets resent with 3 reported removed raises the remaining count by 5.
        mQueuePacketsLeft += packetsList.size() - event.getRemovedNumber();

        mPacketQueue.pushPackets(packetsList);
    }

    /**
     * Reads the whole LOG region as one batch after clearing the stored log. Devices without log
     * support get LogDataUpdatedEvent at once, and their polling and stored log are left as they
     * are.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onLoadLogDataEvent(ControllerDataUpdatingEvent.LoadLogDataEvent event)
    {
        ControllerData.InitRegion initData = EscCommunicator.getInstance().getEscInitData();

        // No log is read from SWAVE_E, or from SWAVE_W and SWAVE_E2 with firmware below 9.
        if (initData.DeviceType == DEVICE_TYPE.SWAVE_E ||
            (initData.DeviceType == DEVICE_TYPE.SWAVE_W && initData.FirmwareVersion < 9) ||
            (initData.DeviceType == DEVICE_TYPE.SWAVE_E2 && initData.FirmwareVersion < 9))
        {
            EventBus.getDefault().postSticky(new ControllerDataUpdatingEvent.LogDataUpdatedEvent());

            return;
        }

        // cancel current request list (it contains only regular read request)
        mRequestList.clear();

        //
        // Read requests are interrupted by the intention to load log
        //

        mPacketQueue.removePackets();

        // reset log data
        EscCommunicator.getInstance().getEscLogData().resetToDefault();

        // form read request list
        mQueuePacketsList.clear();
        // The batch and its counter are set up as for a write batch, so onGetLogData can report
        // progress and detect the end.
        mQueuePacketsList.addAll(createReadLogPackets());

        mQueuePacketsLeft = mQueuePacketsList.size();

        mPacketQueue.putPackets(mQueuePacketsList);

        // send progress info
        EventBus.getDefault().post(new ProgressChangedEvent(0));
    }

    /**
     * Bootloaders below 13 are read in 16-byte requests, 128 of them; later ones in 8-byte
     * requests, 256 of them. onGetLogData handles either size.
     */
    private List<RequestSwavePacket> createReadLogPackets()
    {
        List<RequestSwavePacket> packetsList = new LinkedList<>();

        int packetSize = EscCommunicator.getInstance().getEscInitData().BootloaderVersion < 13 ? 16 : 8;

        for (int logOffset = 0; logOffset < LOG_REGION_SIZE; logOffset += packetSize)
        {
            packetsList.add(new RequestSwavePacket(ACCESS_TYPE.READ, REGION.LOG, logOffset, packetSize));
        }

        return packetsList;
    }

    /**
     * Ends a failed log load like a finished one: listeners get LogDataUpdatedEvent with the
     * records parsed so far, and polling restarts from system data.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onLogLoadErrorEvent(ControllerDataUpdatingEvent.LogLoadErrorEvent event)
    {
        EventBus.getDefault().postSticky(new ControllerDataUpdatingEvent.LogDataUpdatedEvent());

        resetRequestList();
    }

    /**
     * Builds a one-byte CONTROL write at offset 0. Its response falls into the CONTROL case of
     * onResponseAssembledEvent, which does nothing.
     */
    private void sendControllerResetPacket()
    {
        ByteBuffer controlDataBuffer = ByteBuffer.allocate(1);
        controlDataBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // reset command: 0x81
        ControllerBuffer.writeUInt8(controlDataBuffer, (short) 0x81);

        RequestSwavePacket resetRequestPacket = new RequestSwavePacket(ACCESS_TYPE.WRITE, REGION.CONTROL, 0, 1, controlDataBuffer.array());

        //
        // Push this packet to the front of the queue
        //

        mPacketQueue.pushPacket(resetRequestPacket);
    }

    /**
     * Entry point for each assembled response. The response is checked against its request first,
     * and the queue is told the outcome before any parsing, so a rejected response is not parsed
     * and changes no counter.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onResponseAssembledEvent(DataExchangeEvent.ResponseAssembledEvent event)
    {
        ResponseSwavePacket responsePacket = event.getResponse();

        // perfom thorough response packet check
        if (!checkResponsePacket(responsePacket))
        {
            // The queue handles the failed exchange; this handler only stops here.
            mPacketQueue.onErrorOccurred();

            return;
        }
        else
        {
            // response is accepted successfully
            mPacketQueue.onResponseAccepted();
        }

        // Reads are routed by region and offset to the parser of that block. An accepted read at
        // an offset with no case is not parsed.
        if (responsePacket.getAccessType() == ACCESS_TYPE.READ)
        {
            // perfom post-parsing of response
            switch (responsePacket.getRegion())
            {
            case INIT:
                switch (responsePacket.getOffset())
                {
                case 0:
                    onGetSystemData1(responsePacket.getRawData());
                    break;
                case 8:
                    onGetSystemData2(responsePacket.getRawData());
                    break;

                case 16:
                    onGetStatusData1(responsePacket.getRawData());
                    break;
                case 24:
                    onGetStatusData2(responsePacket.getRawData());
                    break;
                }
                break;

            case SETTINGS:
                switch (responsePacket.getOffset())
                {
                case 0:
                    onGetSettingsData1(responsePacket.getRawData());
                    break;
                case 8:
                    onGetSettingsData2(responsePacket.getRawData());
                    break;
                case 16:
                    onGetSettingsData3(responsePacket.getRawData());
                    break;
                case 24:
                    onGetSettingsData4(responsePacket.getRawData());
                    break;
                case 32:
                    onGetSettingsData5(responsePacket.getRawData());
                    break;
                case 40:
                    onGetSettingsData6(responsePacket.getRawData());
                    break;
                case 48:
                    onGetSettingsData7(responsePacket.getRawData());
                    break;
                case 80:
                    onGetSettingsData8(responsePacket.getRawData());
                    break;

                }
                break;

            case LOG:
                // A LOG read whose offset is not a multiple of 16 can only be an 8-byte request
                // for the second half of a 16-byte record. For example, offset 24 sets the flag
                // and offset 32 does not.
                onGetLogData(responsePacket.getRawData(), responsePacket.getOffset() % 16 != 0);
                break;
            }
        }
        else
        if (responsePacket.getAccessType() == ACCESS_TYPE.WRITE)
        {
            switch (responsePacket.getRegion())
            {
            case CONTROL:
                // intentionally empty
                break;
            case SETTINGS:
                // Only the reset request writes offset 0, so any other offset is a save packet.
                if (responsePacket.getOffset() == 0)
                    onSettingsDataReset();
                else
                    onSettingsDataUpdated();
                break;
            // Mirror and firmware packets share one counter, because both belong to the same
            // firmware batch.
            case FIRMWARE:
            case MIRROR:
                onFirmwareDataUpdated();
                break;
            }
        }
    }

    /**
     * Accepts a response only if its signature and CRC fields equal the fixed packet constants and
     * it repeats the access type, region, offset and data length of its request. Each failure logs
     * a warning and returns false.
     */
    private boolean checkResponsePacket(ResponseSwavePacket responsePacket)
    {
        boolean isPacketOk = false;

        RequestSwavePacket requestPacket = responsePacket.getRequestPacket();

        if (responsePacket.getSignature() != AbstractSwavePacket.PACKET_SIGNATURE)
        {
            Log.w(TAG, "Incorrect packet signature, header: " + Formatter.bytesToHexString(responsePacket.getRawHeader()));

            return isPacketOk;
        }

        if (responsePacket.getPacketCRC() != AbstractSwavePacket.PACKET_CRC)
        {
            Log.w(TAG, "Incorrect packet CRC, header: " + Formatter.bytesToHexString(responsePacket.getRawHeader()));

            return isPacketOk;
        }

        if (responsePacket.getAccessType() == requestPacket.getAccessType() && responsePacket.getRegion() == requestPacket.getRegion() &&
            responsePacket.getOffset() == requestPacket.getOffset() && responsePacket.getDataLength() == requestPacket.getDataLength())
        {
            isPacketOk = true;
        } else
        {
            Log.w(TAG,
                  "Incorrect response: " + Formatter.bytesToHexString(responsePacket.getRawPacket()) + " for request: " + Formatter.bytesToHexString(requestPacket.getRawPacket()));
        }

        return isPacketOk;
    }

    /**
     * Reads two 32-bit init signatures. A mismatch posts a sticky ControllerSystemErrorEvent but
     * leaves the request list alone, so system reads go on at each tick.
     */
    private void onGetSystemData1(byte[] data)
    {
        // assemble data structure from bytes response
        ByteBuffer responseBuffer = ByteBuffer.wrap(data);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerData.InitRegion initData = EscCommunicator.getInstance().getEscInitData();

        initData.InitSignature1 = ControllerBuffer.readUInt32(responseBuffer);
        initData.InitSignature2 = ControllerBuffer.readUInt32(responseBuffer);

        if (!(initData.InitSignature1 == 0x11000L && initData.InitSignature2 == 0))
        {
            Log.w(TAG, String.format("Incorrect system signature: %s", Formatter.bytesToHexString(data)));

            EventBus.getDefault().postSticky(new StateChangedEvent.ControllerSystemErrorEvent());
        }
    }

    /**
     * Decodes the device type and versions, then chooses the next polling stage. An unknown device
     * type posts a system error and leaves the list unchanged. With no firmware, settings and
     * status are marked updated at once and the system reads continue; otherwise the list switches
     * to the settings reads.
     */
    private void onGetSystemData2(byte[] data)
    {
        // assemble data structure from bytes response
        ByteBuffer responseBuffer = ByteBuffer.wrap(data);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerData.InitRegion initData = EscCommunicator.getInstance().getEscInitData();

        initData.DeviceType = Formatter.serialNumberToDeviceType(ControllerBuffer.readSerialNumber(responseBuffer));

        initData.BootloaderVersion = ControllerBuffer.readBootloaderVersion(responseBuffer);

        initData.FirmwareVersion = ControllerBuffer.readUInt16(responseBuffer);

        if (initData.DeviceType == DEVICE_TYPE.UNDEFINED)
        {
            Log.w(TAG, String.format("Incorrect system data: %s", Formatter.bytesToHexString(data)));

            EventBus.getDefault().postSticky(new StateChangedEvent.ControllerSystemErrorEvent());

            return;
        }

        // Posted before the branch below, so listeners get the new device data even when the
        // controller is in its bootloader.
        EventBus.getDefault().postSticky(new ControllerDataUpdatingEvent.SystemDataUpdatedEvent());

        if (initData.FirmwareVersion == ControllerData.NO_FIRMWARE)
        {
            // bootloader is running, settings and status requests have no sense
            // so forming status and settings update event directly

            EventBus.getDefault().postSticky(new ControllerDataUpdatingEvent.SettingsDataUpdatedEvent());

            EventBus.getDefault().postSticky(new ControllerDataUpdatingEvent.StatusDataUpdatedEvent());

            return;
        }

        //
        // Replace or add requests to the list of current requests
        //

        mRequestList.clear();

        mRequestList.add(READ_SETTINGS_1_DATA_COMMAND);
        mRequestList.add(READ_SETTINGS_2_DATA_COMMAND);
        mRequestList.add(READ_SETTINGS_3_DATA_COMMAND);
        mRequestList.add(READ_SETTINGS_4_DATA_COMMAND);
        mRequestList.add(READ_SETTINGS_5_DATA_COMMAND);
        mRequestList.add(READ_SETTINGS_6_DATA_COMMAND);
        mRequestList.add(READ_SETTINGS_7_DATA_COMMAND);

        // The eighth read is added under the same test that decides in onSaveSettingsDataEvent
        // whether the sleep-mode packet is written. When the eighth read is absent,
        // onGetSettingsData7 moves polling on to status instead of onGetSettingsData8.
        if (initData.DeviceType == DEVICE_TYPE.SWAVE_W2 ||
            initData.DeviceType == DEVICE_TYPE.SWAVE_W && initData.BootloaderVersion >= 14 && initData.FirmwareVersion >= 24 ||
            initData.DeviceType == DEVICE_TYPE.SWAVE_E2 && initData.BootloaderVersion >= 14 && initData.FirmwareVersion >= 24)
            mRequestList.add(READ_SETTINGS_8_DATA_COMMAND);
    }

    /**
     * First half of the status block. It posts no event, because StatusDataUpdatedEvent comes only
     * from onGetStatusData2.
     */
    private void onGetStatusData1(byte[] data)
    {
        // assemble data structure from bytes response
        ByteBuffer responseBuffer = ByteBuffer.wrap(data);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerData.InitRegion initData = EscCommunicator.getInstance().getEscInitData();

        initData.StatusSignature = ControllerBuffer.readUInt16(responseBuffer);

        initData.Voltage = ControllerBuffer.readSmeas_t(responseBuffer);

        initData.Temperature = ControllerBuffer.readSmeas_t(responseBuffer);

        initData.Throttle = ControllerBuffer.readSprc_t(responseBuffer);
    }

    /**
     * Second half of the status block; posting the update event here marks the end of one status
     * cycle. The request list is not changed, so status is polled at each tick until another event
     * resets the list.
     */
    private void onGetStatusData2(byte[] data)
    {
        // assemble data structure from bytes response
        ByteBuffer responseBuffer = ByteBuffer.wrap(data);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerData.InitRegion initData = EscCommunicator.getInstance().getEscInitData();

        initData.MotorRPM = ControllerBuffer.readUInt32(responseBuffer);

        initData.ErrorCode = ControllerBuffer.readUInt16(responseBuffer);

        EventBus.getDefault().postSticky(new ControllerDataUpdatingEvent.StatusDataUpdatedEvent());
    }

    /**
     * Each settings parser writes its block into the controller copy from getEscSettingsData, then
     * copies the same fields into the edited copy from getCurrentSettings, which
     * onSaveSettingsDataEvent writes back. Settings are read only until polling moves on to
     * status. After that, values changed in the edited copy are not overwritten by polling until
     * the request list is reset.
     */
    private void onGetSettingsData1(byte[] data)
    {
        // assemble data structure from bytes response
        ByteBuffer responseBuffer = ByteBuffer.wrap(data);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerData.SettingsRegion settingsData = EscCommunicator.getInstance().getEscSettingsData();

        settingsData.FirmwareVersion = ControllerBuffer.readUInt16(responseBuffer);

        int motorMode = ControllerBuffer.readUInt8(responseBuffer);
        settingsData.MotorMode = MOTOR_MODE.valueOf(motorMode);

        int rotationDirection = ControllerBuffer.readInt8(responseBuffer);
        settingsData.RotationDirection = ROTATION_DIRECTION.valueOf(rotationDirection);

        settingsData.MotorPwmFrequency = ControllerBuffer.readUInt16(responseBuffer);

        settingsData.BrakePwmFrequency = ControllerBuffer.readUInt16(responseBuffer);

        ControllerData.SettingsRegion currentSettings = EscCommunicator.getInstance().getCurrentSettings();

        currentSettings.FirmwareVersion = settingsData.FirmwareVersion;
        currentSettings.MotorMode = settingsData.MotorMode;
        currentSettings.RotationDirection = settingsData.RotationDirection;
        currentSettings.MotorPwmFrequency = settingsData.MotorPwmFrequency;
        currentSettings.BrakePwmFrequency = settingsData.BrakePwmFrequency;
    }

    private void onGetSettingsData2(byte[] data)
    {
        // assemble data structure from bytes response
        ByteBuffer responseBuffer = ByteBuffer.wrap(data);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerData.SettingsRegion settingsData = EscCommunicator.getInstance().getEscSettingsData();

        settingsData.MaxForward = ControllerBuffer.readSprc_t(responseBuffer);

        settingsData.MaxReverse = ControllerBuffer.readSprc_t(responseBuffer);

        settingsData.MaxBrake = ControllerBuffer.readSprc_t(responseBuffer);

        settingsData.ThrottleBandGap = ControllerBuffer.readSprc_t(responseBuffer);

        ControllerData.SettingsRegion currentSettings = EscCommunicator.getInstance().getCurrentSettings();

        currentSettings.MaxForward = settingsData.MaxForward;
        currentSettings.MaxReverse = settingsData.MaxReverse;
        currentSettings.MaxBrake = settingsData.MaxBrake;
        currentSettings.ThrottleBandGap = settingsData.ThrottleBandGap;
    }

    private void onGetSettingsData3(byte[] data)
    {
        // assemble data structure from bytes response
        ByteBuffer responseBuffer = ByteBuffer.wrap(data);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerData.SettingsRegion settingsData = EscCommunicator.getInstance().getEscSettingsData();

        settingsData.DragBrake = ControllerBuffer.readSprc_t(responseBuffer);

        settingsData.InitialBrake = ControllerBuffer.readSprc_t(responseBuffer);

        settingsData.Punch1 = ControllerBuffer.readSprc_t(responseBuffer);

        settingsData.Punch2 = ControllerBuffer.readSprc_t(responseBuffer);

        ControllerData.SettingsRegion currentSettings = EscCommunicator.getInstance().getCurrentSettings();

        currentSettings.DragBrake = settingsData.DragBrake;
        currentSettings.InitialBrake = settingsData.InitialBrake;
        currentSettings.Punch1 = settingsData.Punch1;
        currentSettings.Punch2 = settingsData.Punch2;
    }

    private void onGetSettingsData4(byte[] data)
    {
        // assemble data structure from bytes response
        ByteBuffer responseBuffer = ByteBuffer.wrap(data);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerData.SettingsRegion settingsData = EscCommunicator.getInstance().getEscSettingsData();

        settingsData.PunchSwitch = ControllerBuffer.readSprc_t(responseBuffer);

        settingsData.ProtectionOffTimeout = ControllerBuffer.readUInt16(responseBuffer);

        settingsData.ProtectionMinVoltage = ControllerBuffer.readSmeas_t(responseBuffer);

        settingsData.ProtectionMaxTemperature = ControllerBuffer.readSmeas_t(responseBuffer);

        ControllerData.SettingsRegion currentSettings = EscCommunicator.getInstance().getCurrentSettings();

        currentSettings.PunchSwitch = settingsData.PunchSwitch;
        currentSettings.ProtectionOffTimeout = settingsData.ProtectionOffTimeout;
        currentSettings.ProtectionMinVoltage = settingsData.ProtectionMinVoltage;
        currentSettings.ProtectionMaxTemperature = settingsData.ProtectionMaxTemperature;
    }

    private void onGetSettingsData5(byte[] data)
    {
        // assemble data structure from bytes response
        ByteBuffer responseBuffer = ByteBuffer.wrap(data);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerData.SettingsRegion settingsData = EscCommunicator.getInstance().getEscSettingsData();

        settingsData.ProtectionLimit = ControllerBuffer.readSprc_t(responseBuffer);

        settingsData.CutoffTimeout = ControllerBuffer.readUInt16(responseBuffer);

        settingsData.CutoffVoltage = ControllerBuffer.readSmeas_t(responseBuffer);

        settingsData.CutoffLimit = ControllerBuffer.readSprc_t(responseBuffer);

        ControllerData.SettingsRegion currentSettings = EscCommunicator.getInstance().getCurrentSettings();

        currentSettings.ProtectionLimit = settingsData.ProtectionLimit;
        currentSettings.CutoffTimeout = settingsData.CutoffTimeout;
        currentSettings.CutoffVoltage = settingsData.CutoffVoltage;
        currentSettings.CutoffLimit = settingsData.CutoffLimit;
    }

    private void onGetSettingsData6(byte[] data)
    {
        // assemble data structure from bytes response
        ByteBuffer responseBuffer = ByteBuffer.wrap(data);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerData.SettingsRegion settingsData = EscCommunicator.getInstance().getEscSettingsData();

        settingsData.BoostTimingAdvance = ControllerBuffer.readSprc_t(responseBuffer);

        settingsData.BoostSpeed = ControllerBuffer.readSprc_t(responseBuffer);

        settingsData.BoostStart = ControllerBuffer.readSprc_t(responseBuffer);

        settingsData.TurboTimingAdvance = ControllerBuffer.readSprc_t(responseBuffer);

        ControllerData.SettingsRegion currentSettings = EscCommunicator.getInstance().getCurrentSettings();

        currentSettings.BoostTimingAdvance = settingsData.BoostTimingAdvance;
        currentSettings.BoostSpeed = settingsData.BoostSpeed;
        currentSettings.BoostStart = settingsData.BoostStart;
        currentSettings.TurboTimingAdvance = settingsData.TurboTimingAdvance;
    }

    /**
     * On devices that get no eighth read, this is where the settings stage ends: their power mode
     * is fixed to BUTTON_AND_IDLE, settings are announced and the list switches to the two status
     * reads.
     */
    private void onGetSettingsData7(byte[] data)
    {
        // assemble data structure from bytes response
        ByteBuffer responseBuffer = ByteBuffer.wrap(data);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerData.SettingsRegion settingsData = EscCommunicator.getInstance().getEscSettingsData();

        settingsData.TurboDelay = ControllerBuffer.readUInt16(responseBuffer);

        settingsData.TurboEngage = ControllerBuffer.readSprc_t(responseBuffer);

        settingsData.TurboDisengage = ControllerBuffer.readSprc_t(responseBuffer);

        // Stored in the controller copy, where onGetSettingsData8 reads it to tell BUTTON from
        // BUTTON_AND_IDLE.
        settingsData.IdleSwitchOffDelay = ControllerBuffer.readUInt16(responseBuffer);

        ControllerData.SettingsRegion currentSettings = EscCommunicator.getInstance().getCurrentSettings();

        currentSettings.TurboDelay = settingsData.TurboDelay;
        currentSettings.TurboEngage = settingsData.TurboEngage;
        currentSettings.TurboDisengage = settingsData.TurboDisengage;
        currentSettings.IdleSwitchOffDelay = settingsData.IdleSwitchOffDelay;

        ControllerData.InitRegion initData = EscCommunicator.getInstance().getEscInitData();

        // For SWAVE_W and SWAVE_E2 this test is the reverse of the eighth-read test: bootloader
        // below 14 or firmware below 24. SWAVE_E always passes it.
        if (initData.DeviceType == DEVICE_TYPE.SWAVE_E ||
            (initData.DeviceType == DEVICE_TYPE.SWAVE_W && (initData.BootloaderVersion < 14 || initData.FirmwareVersion < 24)) ||
            (initData.DeviceType == DEVICE_TYPE.SWAVE_E2 && (initData.BootloaderVersion < 14 || initData.FirmwareVersion < 24)))
        {
            settingsData.PowerMode = POWER_MODE.BUTTON_AND_IDLE;

            currentSettings.PowerMode = settingsData.PowerMode;

            EventBus.getDefault().postSticky(new ControllerDataUpdatingEvent.SettingsDataUpdatedEvent());

            //
            // Replace or add requests to the list of current requests
            //

            mRequestList.clear();

            mRequestList.add(READ_STATUS_1_DATA_COMMAND);
            mRequestList.add(READ_STATUS_2_DATA_COMMAND);
        }
    }

    /**
     * Reads the Signature word and the sleep-mode word at offset 80 and derives PowerMode.
     * Disabled sleep means ALWAYS_ON; otherwise the stored IdleSwitchOffDelay decides between
     * BUTTON, when the delay is disabled, and BUTTON_AND_IDLE. It then announces settings and
     * moves polling to status.
     */
    private void onGetSettingsData8(byte[] data)
    {
        // assemble data structure from bytes response
        ByteBuffer responseBuffer = ByteBuffer.wrap(data);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerData.SettingsRegion settingsData = EscCommunicator.getInstance().getEscSettingsData();

        settingsData.Signature = ControllerBuffer.readUInt16(responseBuffer);

        int sleepMode = ControllerBuffer.readUInt16(responseBuffer);

        if (sleepMode == ControllerData.SLEEP_MODE_DIS)
        {
            settingsData.PowerMode = POWER_MODE.ALWAYS_ON;
        }
        else
        {
            if (settingsData.IdleSwitchOffDelay == ControllerData.IDLE_DELAY_DIS)
                settingsData.PowerMode = POWER_MODE.BUTTON;
            else
                settingsData.PowerMode = POWER_MODE.BUTTON_AND_IDLE;
        }

        ControllerData.SettingsRegion currentSettings = EscCommunicator.getInstance().getCurrentSettings();

        currentSettings.Signature = settingsData.Signature;
        currentSettings.PowerMode = settingsData.PowerMode;

        EventBus.getDefault().postSticky(new ControllerDataUpdatingEvent.SettingsDataUpdatedEvent());

        //
        // Replace or add requests to the list of current requests
        //

        mRequestList.clear();

        mRequestList.add(READ_STATUS_1_DATA_COMMAND);
        mRequestList.add(READ_STATUS_2_DATA_COMMAND);
    }

    /**
     * Parses one LOG response and counts it toward the batch. A 16-byte response holds a whole
     * record and is split into its two halves; an 8-byte response holds one half, chosen by the
     * offset flag. When the count reaches zero the log is announced and polling restarts.
     */
    private void onGetLogData(byte[] data, boolean isOddRequestOffset)
    {
        if (data.length == 16)
        {
            // we split whole data into two log packets
            byte[] recordData = new byte[8];
            System.arraycopy(data, 0, recordData, 0, 8);
            parseLogRecordData1(recordData);

            recordData = new byte[8];
            System.arraycopy(data, 8, recordData, 0, 8);
            parseLogRecordData2(recordData);
        }
        else
        if (data.length == 8)
        {
            if (isOddRequestOffset)
                parseLogRecordData2(data);
            else
                parseLogRecordData1(data);
        }

        // handle progress info
        mQueuePacketsLeft--;
        Log.i(TAG, "Reading log data, packets left: " + mQueuePacketsLeft);
        // Example: with 256 packets and 192 left, progress is round((1 - 192/256) * 100) = 25.
        int progress = Math.round((1 - (float)mQueuePacketsLeft / (float)mQueuePacketsList.size()) * 100);
        EventBus.getDefault().post(new ProgressChangedEvent(progress));

        if (mQueuePacketsLeft == 0)
        {
            // send event with data
            EventBus.getDefault().postSticky(new ControllerDataUpdatingEvent.LogDataUpdatedEvent());

            // we need reset request list as all packets were successfully read
            resetRequestList();
        }
    }

    /**
     * Starts a new record from a first half and appends it to the stored list. Its second half
     * must be parsed before the next first half, because parseLogRecordData2 completes the last
     * record in the list.
     */
    private void parseLogRecordData1(byte[] data)
    {
        // form first portion of full log record
        ByteBuffer responseBuffer = ByteBuffer.wrap(data);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerData.LogRecord record = new ControllerData.LogRecord();

        record.Number = ControllerBuffer.readUInt16(responseBuffer);

        record.Signature = ControllerBuffer.readUInt16(responseBuffer);

        record.MinVoltage = ControllerBuffer.readSmeas_t(responseBuffer);

        record.MaxTemperature = ControllerBuffer.readSmeas_t(responseBuffer);

        // add to log data
        EscCommunicator.getInstance().getEscLogData().RecordsList.add(record);
    }

    /**
     * Completes the record appended last. If that record's Signature differs from the expected
     * constant, the record is removed from the list instead.
     */
    private void parseLogRecordData2(byte[] data)
    {
        // modify last log record in the list with new data
        ByteBuffer responseBuffer = ByteBuffer.wrap(data);
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

        ControllerData.LogRecord record = EscCommunicator.getInstance().getEscLogData().RecordsList.getLast();

        if (record == null) // just in case
            return;

        if (record.Signature == 0x5341)
        {
            record.MaxMotorRPM = ControllerBuffer.readUInt32(responseBuffer);

            record.MaxTimingAdvance = ControllerBuffer.readSprc_t(responseBuffer);

            record.ErrorCode = ControllerBuffer.readInt8(responseBuffer);

            record.MaxThrottle = ControllerBuffer.readInt8(responseBuffer);
        } else // remove invalid record
            EscCommunicator.getInstance().getEscLogData().RecordsList.remove(record);
    }

    /**
     * Announces the reset in two steps. SettingsDataResetEvent(false) is posted at once; after the
     * controller reset packet and RESET_TIMEOUT, polling restarts and SettingsDataResetEvent(true)
     * is posted.
     */
    private void onSettingsDataReset()
    {
        Log.i(TAG, "Settings data reset");

        EventBus.getDefault().postSticky(new ControllerDataUpdatingEvent.SettingsDataResetEvent(false));

        // reset controller after settings reset
        sendControllerResetPacket();

        // initialize timer for delayed response
        final Timer resetTimer = new Timer();
        // A one-shot Timer for the delayed step. Cancelling it inside its own task ends the timer
        // thread once the task returns.
        resetTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                resetRequestList(); // regular requests are resumed

                EventBus.getDefault().postSticky(new ControllerDataUpdatingEvent.SettingsDataResetEvent(true));

                resetTimer.cancel();
            }
        }, RESET_TIMEOUT);
    }

    /**
     * Counts one accepted settings write; for example, 8 packets with 6 left gives progress 25.
     * The last one posts SettingsDataSavedEvent(false) and pushes the reset packet. After
     * RESET_TIMEOUT it restarts polling, so the saved values are read back, and posts
     * SettingsDataSavedEvent(true).
     */
    private void onSettingsDataUpdated()
    {
        // handle progress info
        mQueuePacketsLeft--;
        Log.i(TAG, "Writing settings, packets left: " + mQueuePacketsLeft);
        int progress = Math.round((1 - (float)mQueuePacketsLeft / (float)mQueuePacketsList.size()) * 100);
        EventBus.getDefault().post(new ProgressChangedEvent(progress));

        if (mQueuePacketsLeft == 0)
        {
            EventBus.getDefault().postSticky(new ControllerDataUpdatingEvent.SettingsDataSavedEvent(false));

            // reset controller after settings writing
            sendControllerResetPacket();

            // initialize timer for delayed response
            final Timer resetTimer = new Timer();
            resetTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    resetRequestList(); // regular requests are resumed

                    EventBus.getDefault().postSticky(new ControllerDataUpdatingEvent.SettingsDataSavedEvent(true));

                    resetTimer.cancel();
                }
            }, RESET_TIMEOUT);
        }
    }

    /**
     * Counts one accepted firmware or mirror write. On the last one it posts
     * FirmwareDataSavedEvent(false), resets the controller and, after RESET_TIMEOUT, posts
     * FirmwareDataSavedEvent(true).
     */
    private void onFirmwareDataUpdated()
    {
        // handle progress info
        mQueuePacketsLeft--;
        Log.i(TAG, "Writing firmware/bootloader, packets left: " + mQueuePacketsLeft);
        int progress = Math.round((1 - (float)mQueuePacketsLeft / (float)mQueuePacketsList.size()) * 100);
        EventBus.getDefault().post(new ProgressChangedEvent(progress));

        if (mQueuePacketsLeft == 0)
        {
            EventBus.getDefault().postSticky(new ControllerDataUpdatingEvent.FirmwareDataSavedEvent(false));

            // reset controller after firmware writing
            sendControllerResetPacket();

            // initialize timer for delayed response
            final Timer resetTimer = new Timer();
            resetTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // After a bootloader image mResetNeeded is false, so the request list stays
                    // empty and no polling resumes from here.
                    if (mResetNeeded)
                        resetRequestList(); // regular requests are resumed

                    EventBus.getDefault().postSticky(new ControllerDataUpdatingEvent.FirmwareDataSavedEvent(true));

                    resetTimer.cancel();
                }
            }, RESET_TIMEOUT);
        }
    }
}
