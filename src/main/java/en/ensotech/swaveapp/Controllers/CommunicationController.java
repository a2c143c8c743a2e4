/*
 * Turns settings, firmware and log requests into events on the default EventBus, so callers never
 * talk to the device layer directly. Each public method posts one event and returns without
 * waiting for a result. The single instance is created on the first getInstance call.
 */
package en.ensotech.swaveapp.Controllers;

import en.ensotech.swaveapp.BusEvents.ControllerDataUpdatingEvent;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;

public class CommunicationController {
    private static CommunicationController instance;

    /**
     * Later calls return the same object, so every caller shares one controller.
     */
    public static CommunicationController getInstance() {
        if (instance == null)
            instance = new CommunicationController();
        return instance;
    }

    private CommunicationController() {
    }

    public void loadSettings() {
        EventBus.getDefault().post(new ControllerDataUpdatingEvent.LoadSettingsDataEvent());
    }

    public void saveSettings() {
        EventBus.getDefault().post(new ControllerDataUpdatingEvent.SaveSettingsDataEvent());
    }

    public void resetSettings() {
        EventBus.getDefault().post(new ControllerDataUpdatingEvent.ResetSettingsDataEvent());
    }

    /**
     * The string list and the bootloader flag are placed in the event exactly as passed.
     */
    public void saveFirmware(LinkedList<String> data, boolean bootloader) {
        EventBus.getDefault().post(new ControllerDataUpdatingEvent.SaveFirmwareDataEvent(data, bootloader));
    }

    public void loadLog() {
        EventBus.getDefault().post(new ControllerDataUpdatingEvent.LoadLogDataEvent());
    }

}
