package en.ensotech.swaveapp.BusEvents;

import java.util.LinkedList;

/**
 * Set of events notifying about results of controller's data management
 */
public class ControllerDataUpdatingEvent {

    /**
     * Controller's status data was updated
     */
    public static class StatusDataUpdatedEvent {}

    /**
     * Controller's settings data was updated
     */
    public static class SettingsDataUpdatedEvent {}

    /**
     * Controller's system data was updated
     */
    public static class SystemDataUpdatedEvent {}

    /**
     * Controller's log data was updated
     */
    public static class LogDataUpdatedEvent {}

    /**
     * Saving controller's settings finished
     */
    public static class SettingsDataSavedEvent {
        /**
         * The flag is fixed at construction and only read back; this event does not decide what
         * counts as a reset.
         */
        private final boolean mResetPerformed;
        public SettingsDataSavedEvent(boolean resetPerformed){ mResetPerformed = resetPerformed; }
        public boolean isResetPerformed(){ return mResetPerformed; }
    }

    /**
     * Resetting controller's settings finished
     */
    public static class SettingsDataResetEvent {
        private final boolean mResetPerformed;
        public SettingsDataResetEvent(boolean resetPerformed){ mResetPerformed = resetPerformed; }
        public boolean isResetPerformed(){ return mResetPerformed; }
    }

    /**
     * Saving controller's flash firmware finished succesfully
     */
    public static class FirmwareDataSavedEvent {
        /**
         * Same pattern as the settings events. Only the flag travels with the event.
         */
        private final boolean mResetPerformed;
        public FirmwareDataSavedEvent(boolean resetPerformed){ mResetPerformed = resetPerformed; }
        public boolean isResetPerformed(){ return mResetPerformed; }
    }

    /**
     * Saving controller's flash firmware failed
     */
    public static class FirmwareSaveErrorEvent {
        /**
         * Both numbers are stored exactly as the sender passes them. There is no range or sign
         * check.
         */
        private final int mErrorSector;
        private final int mRemovedNumber;
        public FirmwareSaveErrorEvent(int errorSector, int removedNumber){
            mErrorSector = errorSector;
            mRemovedNumber = removedNumber;
        }
        public int getErrorSector(){ return mErrorSector; }
        public int getRemovedNumber(){ return  mRemovedNumber; }
    }

    /**
     * Generic event that indicates errors in controller's log data
     */
    public static class LogLoadErrorEvent {}

    /**
     * Initial event causing log (power) data update procedure to start
     */
    public static class LoadLogDataEvent {}

    /**
     * Initial event causing settings data update (reset to default performed),
     *  starting controller data management procedure to start
     */
    public static class ResetSettingsDataEvent {}

    /**
     * Initial event causing settings data update (command to load new values from controller), 
     * starting controller data management procedure to start
     */
    public static class LoadSettingsDataEvent {}

    /**
     * Initial event causing settings data update (command to save new values to controller), 
     * starting controller data management procedure to start
     */
    public static class SaveSettingsDataEvent {}

    /**
     * Initial event causing flash firmware  procedure to start
     */
    public static class SaveFirmwareDataEvent {
        /**
         * The list is stored by reference, not copied. Changes the sender makes after posting are
         * visible to every subscriber.
         */
        private final LinkedList<String> mData;
        private final boolean mBootloader;
        /**
         * A null list is accepted here. Subscribers calling getData() must not assume it is
         * non-null.
         */
        public SaveFirmwareDataEvent(LinkedList<String> data, boolean bootloader){
            mData = data;
            mBootloader = bootloader;
        }
        public LinkedList<String> getData(){ return mData; }
        public boolean isBootloader(){ return mBootloader; }
    }

}
