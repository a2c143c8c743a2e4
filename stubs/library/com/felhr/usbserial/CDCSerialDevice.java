// A small stand-in for the felhr UsbSerial library (com.felhr.usbserial), written for this project from its
// callers (members called only), not the library's own code.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

/**
 * USB CDC ACM serial port: line coding through class requests on the control endpoint, data through the
 * bulk endpoints of the data interface
 */
public class CDCSerialDevice extends UsbSerialDevice {

    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_LINE_DTR_RTS = 0x03;
    private static final int CONTROL_TIMEOUT = 1000;
    private static final int WRITE_TIMEOUT = 1000;
    private static final int READ_TIMEOUT = 50;
    private static final int READ_BUFFER_SIZE = 16384;
    private static final int CLOSE_WAIT = 500;
    private static final int ERROR_PAUSE = 5;

    private UsbInterface mControlInterface;
    private UsbInterface mDataInterface;
    private UsbEndpoint mInEndpoint;
    private UsbEndpoint mOutEndpoint;

    private int mBaudRate = 9600;
    private int mDataBits = UsbSerialInterface.DATA_BITS_8;
    private int mStopBits = UsbSerialInterface.STOP_BITS_1;
    private int mParity = UsbSerialInterface.PARITY_NONE;

    private volatile boolean mReading;
    private Thread mReaderThread;

    public CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    @Override
    public boolean open() {
        mDataInterface = findDataInterface(mDevice);
        if (mDataInterface == null)
            return false;
        mInEndpoint = findBulkEndpoint(mDataInterface, UsbConstants.USB_DIR_IN);
        mOutEndpoint = findBulkEndpoint(mDataInterface, UsbConstants.USB_DIR_OUT);

        // Class requests go to the communication interface; without one, to the data interface
        mControlInterface = null;
        for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
            if (mDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                mControlInterface = mDevice.getInterface(i);
                break;
            }
        }
        if (mControlInterface != null && mControlInterface != mDataInterface
                && !mConnection.claimInterface(mControlInterface, true))
            return false;
        if (!mConnection.claimInterface(mDataInterface, true))
            return false;

        return setLineCoding() && mConnection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_CONTROL_LINE_STATE,
                CONTROL_LINE_DTR_RTS, controlIndex(), null, 0, CONTROL_TIMEOUT) >= 0;
    }

    @Override
    public void setBaudRate(int baudRate) {
        mBaudRate = baudRate;
        setLineCoding();
    }

    @Override
    public void setDataBits(int dataBits) {
        mDataBits = dataBits;
        setLineCoding();
    }

    @Override
    public void setStopBits(int stopBits) {
        mStopBits = stopBits;
        setLineCoding();
    }

    @Override
    public void setParity(int parity) {
        mParity = parity;
        setLineCoding();
    }

    @Override
    public void setFlowControl(int flowControl) {
        // CDC ACM has no flow control request; only FLOW_CONTROL_OFF is used
    }

    @Override
    public synchronized void read(final UsbSerialInterface.UsbReadCallback callback) {
        if (mReaderThread != null || mInEndpoint == null)
            return;
        mReading = true;
        mReaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                while (mReading) {
                    long start = System.nanoTime();
                    int count = mConnection.bulkTransfer(mInEndpoint, buffer, buffer.length, READ_TIMEOUT);
                    if (count > 0) {
                        if (mReading && callback != null)
                            callback.onReceivedData(Arrays.copyOf(buffer, count));
                    } else if (System.nanoTime() - start < ERROR_PAUSE * 1000000L) {
                        // A transfer that fails at once (device gone) must not spin the thread
                        try {
                            Thread.sleep(ERROR_PAUSE);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }, "CDCSerialDevice-reader");
        mReaderThread.setDaemon(true);
        mReaderThread.start();
    }

    @Override
    public void write(byte[] data) {
        if (mOutEndpoint == null || data == null)
            return;
        // Unlike the library, which buffers data for its own writer thread, this stub writes on
        // the caller's thread and blocks. Bulk transfers repeat from the current offset until
        // every byte is sent. The first transfer that returns zero or less drops the remaining
        // bytes without any error.
        int offset = 0;
        while (offset < data.length) {
            int count = mConnection.bulkTransfer(mOutEndpoint, data, offset, data.length - offset, WRITE_TIMEOUT);
            if (count <= 0)
                return;
            offset += count;
        }
    }

    @Override
    public void close() {
        Thread reader;
        synchronized (this) {
            mReading = false;
            reader = mReaderThread;
            mReaderThread = null;
        }
        // The callback may close the port from the reader thread itself
        if (reader != null && reader != Thread.currentThread()) {
            try {
                reader.join(CLOSE_WAIT);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Only the interfaces are released here. The library's close also closes the
        // UsbDeviceConnection, but this stub leaves the connection open for its owner to close.
        if (mDataInterface != null)
            mConnection.releaseInterface(mDataInterface);
        if (mControlInterface != null && mControlInterface != mDataInterface)
            mConnection.releaseInterface(mControlInterface);
    }

    private int controlIndex() {
        return mControlInterface != null ? mControlInterface.getId() : mDataInterface.getId();
    }

    /**
     * Sends SET_LINE_CODING: baud rate (4 bytes, little endian), stop bits, parity, data bits
     */
    private boolean setLineCoding() {
        if (mDataInterface == null)
            return false;
        // bCharFormat: 0 is one stop bit, 2 is two
        byte stopBits = (byte) (mStopBits == UsbSerialInterface.STOP_BITS_1 ? 0 : 2);
        byte[] lineCoding = {
                (byte) (mBaudRate & 0xFF),
                (byte) ((mBaudRate >> 8) & 0xFF),
                (byte) ((mBaudRate >> 16) & 0xFF),
                (byte) ((mBaudRate >> 24) & 0xFF),
                stopBits,
                (byte) mParity,
                (byte) mDataBits
        };
        return mConnection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, controlIndex(),
                lineCoding, lineCoding.length, CONTROL_TIMEOUT) >= 0;
    }
}
