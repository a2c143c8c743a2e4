// A small stand-in for the felhr UsbSerial library (com.felhr.usbserial), written for this project from its
// callers (members called only), not the library's own code.
package com.felhr.usbserial;

/**
 * Line settings and the read callback of a USB serial port
 */
public interface UsbSerialInterface {

    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    /**
     * Receives the bytes read from the port, on the port's reader thread
     */
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
