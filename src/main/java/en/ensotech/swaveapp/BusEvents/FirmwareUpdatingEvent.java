/*
 * Groups the events of a firmware update: which kind of data was loaded (LOADED_TYPE), the outcome
 * of a firmware check (FIRMWARE_STATE), completion with a bootloader flag, a payload-free error
 * and the payload-free UpdateFirmwareEvent request. Each class only holds the values given to its
 * constructor.
 */
package en.ensotech.swaveapp.BusEvents;

public class FirmwareUpdatingEvent {

    public enum LOADED_TYPE {
        DEVICE_DATA,
        BOOTLOADER,
        FIRMWARE
    }

    public enum FIRMWARE_STATE {
        FIRMWARE_STATE_ABSENT,
        FIRMWARE_STATE_OLD
    }

    public static class FirmwareDataLoadedEvent {

        private final LOADED_TYPE mType;
        public FirmwareDataLoadedEvent(LOADED_TYPE type){ mType = type; }
        public LOADED_TYPE getType(){ return mType; }

    }

    public static class FirmwareCheckedEvent {

        private final FIRMWARE_STATE mFirmwareState;
        public FirmwareCheckedEvent(FIRMWARE_STATE state){
            mFirmwareState = state;
        }
        public FIRMWARE_STATE getState(){ return mFirmwareState; }

    }

    public static class FirmwareUpdatedEvent {
        private boolean mBootloader;
        public FirmwareUpdatedEvent(boolean bootloader){ mBootloader = bootloader; }
        public boolean isBootloader(){ return mBootloader; }
    }

    /**
     * Carries no details, so a receiver learns only that updating failed.
     */
    public static class FirmwareUpdatingErrorEvent {}


    public static class UpdateFirmwareEvent {}
}
