/*
 * Holds one lazily created instance whose only job is to post an UpdateFirmwareEvent on the
 * default EventBus; whatever subscribes to that event does the actual update.
 */
package en.ensotech.swaveapp.Controllers;

import en.ensotech.swaveapp.BusEvents.FirmwareUpdatingEvent;

import org.greenrobot.eventbus.EventBus;

public class FirmwareController {
    private static FirmwareController instance;

    public static FirmwareController getInstance() {
        if (instance == null)
            instance = new FirmwareController();
        return instance;
    }

    private FirmwareController() {
    }


    public void updateFirmware() {
        EventBus.getDefault().post(new FirmwareUpdatingEvent.UpdateFirmwareEvent());
    }

}
