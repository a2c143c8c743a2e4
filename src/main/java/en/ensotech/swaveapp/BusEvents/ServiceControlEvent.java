/*
 * Expresses connection commands as a CONTROL_ACTION; actions that need data use a subclass whose
 * constructor fixes the matching action, so getAction agrees with the payload type.
 */
package en.ensotech.swaveapp.BusEvents;

public class ServiceControlEvent {

    public enum CONTROL_ACTION {
        CHECK_USB_CONNECTION,
        START_BLE_SCAN,
        STOP_BLE_SCAN,
        INSTANTIATE_BLE_CONNECTION,
        PAIR_BLE_DEVICE,
        CLOSE_DEVICE_CONNECTION
    }

    private final CONTROL_ACTION mAction;

    /**
     * Used directly for actions without data, such as starting or stopping a BLE scan.
     */
    public ServiceControlEvent(CONTROL_ACTION action){
        mAction = action;
    }

    public CONTROL_ACTION getAction(){ return mAction; }

    public static class InstantiateBleConnectionEvent extends ServiceControlEvent {
        private String mDeviceAddress;
        public InstantiateBleConnectionEvent(String deviceAddress){
            super(CONTROL_ACTION.INSTANTIATE_BLE_CONNECTION);
            mDeviceAddress = deviceAddress;
        }
        public String getAddress(){ return mDeviceAddress; }
    }

    public static class PairBleDeviceEvent extends ServiceControlEvent {

        private String mPin;
        private boolean mRemember;

        /**
         * Holds the pairing PIN and a remember flag as given; the action is fixed to
         * PAIR_BLE_DEVICE.
         */
        public PairBleDeviceEvent(String pin, boolean remember) {
            super(CONTROL_ACTION.PAIR_BLE_DEVICE);
            mPin = pin;
            mRemember = remember;
        }

        public String getPin() {
            return mPin;
        }
        public boolean getRemember() { return mRemember; }

    }
}
