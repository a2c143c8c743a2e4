package en.ensotech.swaveapp.Connectors;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import en.ensotech.swaveapp.BusEvents.DataExchangeEvent;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Formatter;
import en.ensotech.swaveapp.R;
import en.ensotech.swaveapp.SwaveApplication;

import org.greenrobot.eventbus.EventBus;

/**
 * Establishes and manages communication with USB device
 */
public class UsbConnector implements UsbSerialInterface.UsbReadCallback {

    private static final String TAG = "UsbConnector";

    /**
     * Line settings must match the device. At 38400 baud with 8N1 framing (10 bits per byte),
     * about 3840 bytes arrive per second.
     */
    private static final int BAUD_RATE = 38400;
    private static final int DATA_PROCESSING_DELAY = 15;

    private UsbDeviceConnection mConnection;
    private UsbSerialDevice mSerialPort;

    /**
     * Opens serial port to USB device
     *
     * @param deviceName USB device name
     */
    public UsbConnector(final String deviceName) {
        // If opening fails, both fields stay null and writeData does nothing.
        openSerialPort(deviceName);
    }

    /**
     * Opens serial port to device and send specific USB events
     *
     * @param deviceName USB device name
     */
    private void openSerialPort(final String deviceName) {
        UsbManager manager = (UsbManager) SwaveApplication.getAppContext().getSystemService(Context.USB_SERVICE);
        if (manager == null)
            return;
        // Check connected device
        UsbDevice device = manager.getDeviceList().get(deviceName);
        if (device == null)
            return;
        // Create new connection
        mConnection = manager.openDevice(device);
        // Returns without posting a state event, as in the two checks above.
        if (mConnection == null)
            return;
        // Create serial port
        mSerialPort = UsbSerialDevice.createUsbSerialDevice(device, mConnection);
        if (mSerialPort == null) {
            // No serial driver matches the device. The connection is closed and dropped so
            // closeSerialPort skips it.
            EventBus.getDefault().postSticky(new StateChangedEvent.UsbStateChangedEvent(StateChangedEvent.USB_STATE.USB_NO_DRIVER));
            mConnection.close();
            mConnection = null;
            return;
        }
        // Open serial port and set parameters
        if (mSerialPort.open()) {
            mSerialPort.setBaudRate(BAUD_RATE);
            mSerialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
            mSerialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
            mSerialPort.setParity(UsbSerialInterface.PARITY_NONE);
            mSerialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
            // Registers this object as the read callback, so onReceivedData receives the incoming
            // bytes.
            mSerialPort.read(this);
            // Post controller state
            EventBus.getDefault().postSticky(new StateChangedEvent.UsbStateChangedEvent(StateChangedEvent.USB_STATE.USB_SERIAL_PORT_OPENED));
        } else {
            // Check driver type and serial port status
            if (mSerialPort instanceof CDCSerialDevice) {
                EventBus.getDefault().postSticky(new StateChangedEvent.UsbStateChangedEvent(StateChangedEvent.USB_STATE.USB_DRIVER_FAILURE));
                mSerialPort = null;
                mConnection.close();
                mConnection = null;
            } else {
                EventBus.getDefault().postSticky(new StateChangedEvent.UsbStateChangedEvent(StateChangedEvent.USB_STATE.USB_SERIAL_PORT_ERROR));
                mSerialPort = null;
                mConnection.close();
                mConnection = null;
            }
        }
    }

    /**
     * Returns connector name
     *
     * @return Connector name
     */
    public String getName() {
        return SwaveApplication.getAppContext().getString(R.string.connector_name_usb);
    }

    /**
     * Closes serial port and connection
     */
    public void closeSerialPort() {
        if (mSerialPort != null) {
            // The port is closed before the connection it was created on.
            mSerialPort.close();
            mSerialPort = null;
        }
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
        EventBus.getDefault().postSticky(new StateChangedEvent.UsbStateChangedEvent(StateChangedEvent.USB_STATE.USB_DEVICE_DISCONNECTED));
    }

    /**
     * Sends data to serial port
     *
     * @param data Byte array to send
     */
    public void writeData(byte[] data) {
        if (mSerialPort != null) {
            mSerialPort.write(data);
            Log.i(TAG, "Send request: " + Formatter.bytesToHexString(data));
            EventBus.getDefault().post(new DataExchangeEvent(DataExchangeEvent.EXCHANGE_TYPE.REQUEST_SEND, data));
        }
    }

    /**
     * Callback used to handle received by serial port data
     *
     * @param data Byte array of received data
     */
    @Override
    public void onReceivedData(byte[] data) {
        // Wait for some time for receiving and processing all data from device
        try {
            // At about 3840 bytes per second, the 15 ms pause spans roughly 57 bytes of line time.
            // Only the bytes passed in are posted.
            Thread.sleep(DATA_PROCESSING_DELAY);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        EventBus.getDefault().post(new DataExchangeEvent(DataExchangeEvent.EXCHANGE_TYPE.RESPONSE_RECEIVED, data));
    }
}
