/*
 * Describes connection state changes for BLE and USB links and related device notices. BLE_STATE
 * and USB_STATE give each constant a fixed integer and a static lookup map so a number can be
 * turned back into a constant; the event classes then wrap one state, a connected flag, a
 * connector name or a discovered BluetoothDevice.
 */
package en.ensotech.swaveapp.BusEvents;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Map;

public class StateChangedEvent {


    public enum BLE_STATE {
        BLE_UNDEFINED(0),
        BLE_SERVICE_NOT_AVAILABLE(1),
        BLE_SERVICE_READY(2),
        BLE_DEVICE_CONNECTED(3),
        BLE_DEVICE_READY(4),
        BLE_DEVICE_NOT_SUPPORTED(5),
        BLE_DEVICE_NOT_WORKING(6),
        BLE_DEVICE_NOT_RESPONDING(7),
        BLE_LOCAL_HOST_FAILURE(8),
        BLE_DEVICE_FAILURE(9),
        BLE_DEVICE_DISCONNECTED(10);

        /**
         * Filled in the static block below rather than in the constructor, because an enum's
         * static fields are initialized only after all its constants are built, so the map would
         * still be null during construction.
         */
        private static Map<Integer, BLE_STATE> map = new HashMap<Integer, BLE_STATE>();
        static {
            for (BLE_STATE state : BLE_STATE.values()) {
                map.put(state.number, state);
            }
        }

        /**
         * Explicit code independent of declaration order; getInt returns it and valueOf(int) maps
         * it back.
         */
        private int number;

        BLE_STATE(int number) { this.number = number; }

        public int getInt() { return number; }
        /**
         * Overloads the built-in valueOf(String); for example valueOf(4) returns BLE_DEVICE_READY,
         * while a number with no constant, such as 11, returns null from the map.
         */
        public static BLE_STATE valueOf(int number) { return map.get(number); }
    }

    public enum USB_STATE {
        USB_UNDEFINED(0),
        USB_SERVICE_NOT_AVAILABLE(1),
        USB_SERVICE_READY(2),
        USB_PERMISSION_NOT_GRANTED(3),
        USB_SERIAL_PORT_OPENED(4),
        USB_SERIAL_PORT_ERROR(5),
        USB_DRIVER_FAILURE(6),
        USB_NO_DRIVER(7),
        USB_NO_DEVICE(8),
        USB_DEVICE_DISCONNECTED(9);

        private static Map<Integer, USB_STATE> map = new HashMap<Integer, USB_STATE>();
        static {
            for(USB_STATE state : USB_STATE.values()) {
                map.put(state.number, state);
            }
        }

        private int number;

        USB_STATE(int number){ this.number = number; }

        public int getInt(){ return number; }

        /**
         * Same lookup as for BLE: valueOf(3) gives USB_PERMISSION_NOT_GRANTED, and numbers outside
         * 0 to 9 give null.
         */
        public static USB_STATE valueOf(int number){ return map.get(number); }
    }

    public static class UsbStateChangedEvent {
        private final USB_STATE mState;
        public UsbStateChangedEvent(USB_STATE connectionState){
            mState = connectionState;
        }
        public USB_STATE getState(){ return mState; }
    }

    public static class BleStateChangedEvent {
        private final BLE_STATE mState;
        public BleStateChangedEvent(BLE_STATE connectionState){
            mState = connectionState;
        }
        public BLE_STATE getState(){ return mState; }
    }

    public static class ControllerStateChangedEvent {
        private final boolean mConnected;
        public ControllerStateChangedEvent(boolean connected){ mConnected = connected; }
        public boolean isConnected(){ return mConnected; }
    }

    public static class UsbConnectorAttachedEvent {
        private String mConnectorName;
        public UsbConnectorAttachedEvent(String name) { mConnectorName = name;}
        public String getConnectorName(){ return mConnectorName; }
    }

    public static class UsbDeviceDetachedEvent {}

    public static class BleDeviceDiscoveredEvent {
        private BluetoothDevice mDevice;
        public BleDeviceDiscoveredEvent(BluetoothDevice device) { mDevice = device; }
        public BluetoothDevice getDevice() { return mDevice; }
    }

    public static class BleScanFinishedEvent {
    }

    public static class BleDevicePairingEvent {}

    public static class CommunicationErrorEvent {}

    public static class ControllerSystemErrorEvent {}
}
