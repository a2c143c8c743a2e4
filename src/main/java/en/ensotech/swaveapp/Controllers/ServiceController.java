/*
 * Translates connection commands into ServiceControlEvent posts on the default EventBus for
 * whichever subscriber handles device connections. Simple commands share one event class told
 * apart by a CONTROL_ACTION value, while connecting and pairing use subclasses that carry the
 * address or the PIN.
 */
package en.ensotech.swaveapp.Controllers;

import en.ensotech.swaveapp.BusEvents.ServiceControlEvent;

import org.greenrobot.eventbus.EventBus;

public class ServiceController {
    private static ServiceController instance;

    public static ServiceController getInstance() {
        if (instance == null)
            instance = new ServiceController();
        return instance;
    }

    private ServiceController() {
    }

    public void checkUsbConnection(){
        EventBus.getDefault().post(new ServiceControlEvent(ServiceControlEvent.CONTROL_ACTION.CHECK_USB_CONNECTION));
    }

    public void startBleScan(){
        EventBus.getDefault().post(new ServiceControlEvent(ServiceControlEvent.CONTROL_ACTION.START_BLE_SCAN));
    }

    public void stopBleScan(){
        EventBus.getDefault().post(new ServiceControlEvent(ServiceControlEvent.CONTROL_ACTION.STOP_BLE_SCAN));
    }

    /**
     * The address string is forwarded unchecked and reaches the subscriber exactly as given; a
     * null or malformed value is not caught here.
     */
    public void connectToBleDevice(String address){
        EventBus.getDefault().post(new ServiceControlEvent.InstantiateBleConnectionEvent(address));
    }

    /**
     * The PIN and the remember flag are passed on as given.
     */
    public void pairBleDevice(String pin, boolean remember){
        EventBus.getDefault().post(new ServiceControlEvent.PairBleDeviceEvent(pin, remember));
    }

    public void closeDeviceConnection(){
        EventBus.getDefault().post(new ServiceControlEvent(ServiceControlEvent.CONTROL_ACTION.CLOSE_DEVICE_CONNECTION));
    }

}
