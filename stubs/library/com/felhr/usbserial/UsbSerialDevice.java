// A small stand-in for the felhr UsbSerial library (com.felhr.usbserial), written for this project from its
// callers (members called only), not the library's own code.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Serial port over the bulk endpoints of a USB device
 */
public abstract class UsbSerialDevice {

    protected final UsbDevice mDevice;
    protected final UsbDeviceConnection mConnection;

    protected UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        mDevice = device;
        mConnection = connection;
    }

    /**
     * Creates a serial port for the device
     *
     * @return The port, or null when the device has no interface with a bulk IN and a bulk OUT endpoint
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null || findDataInterface(device) == null)
            return null;
        return new CDCSerialDevice(device, connection);
    }

    /**
     * Returns the CDC data interface (class 0x0A) with a bulk IN and a bulk OUT endpoint, else the first
     * interface that has both, else null
     */
    static UsbInterface findDataInterface(UsbDevice device) {
        UsbInterface found = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN) == null
                    || findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) == null)
                continue;
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
                return usbInterface;
            if (found == null)
                found = usbInterface;
        }
        return found;
    }

    static UsbEndpoint findBulkEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction)
                return endpoint;
        }
        return null;
    }

    public abstract boolean open();

    public abstract void setBaudRate(int baudRate);

    public abstract void setDataBits(int dataBits);

    public abstract void setStopBits(int stopBits);

    public abstract void setParity(int parity);

    public abstract void setFlowControl(int flowControl);

    /**
     * Starts reading; each non-empty chunk goes to the callback on the reader thread
     */
    public abstract void read(UsbSerialInterface.UsbReadCallback callback);

    public abstract void write(byte[] data);

    public abstract void close();
}
