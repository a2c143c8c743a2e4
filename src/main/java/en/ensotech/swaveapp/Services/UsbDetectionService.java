/*
 * Watches for a supported USB device, asks the user for access to it and reports each outcome on
 * EventBus. All work runs on one background thread in submission order. onCreate first loads the
 * vendor and product table from the device_filter XML resource and registers the broadcast
 * receiver, so a device check queued later by the start command always sees the filled table. The
 * check stores the first supported device's name in mDeviceName and requests permission, and the
 * receiver then reports attach, detach and the permission answer. mDeviceName also marks a device
 * as already found; the reset action clears it so detection can run again.
 */
package en.ensotech.swaveapp.Services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.util.Log;

import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Constants;
import en.ensotech.swaveapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class UsbDetectionService extends Service {

    private static final String TAG = "UsbDetectionService";

    private static final String ACTION_USB_PERMISSION = "ACTION_USB_PERMISSION";

    /**
     * Set once a supported device is found, and cleared by the reset action or by a refused
     * permission. While it is set, checkConnectedDevice returns at once.
     */
    private String mDeviceName;

    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    // Vendor id -> list of supported product ids
    private HashMap<String, ArrayList<String>> mSupportedDevicesMap = new HashMap<>();

    @Override
    public void onCreate() {
        mExecutor.execute(() -> {
            Log.i(TAG, "Creating service instance...");
            parseSupportedDevices();
            setupReceiver();
            Log.i(TAG, "Service instance created");
        });
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroying service instance...");
        mSupportedDevicesMap.clear();
        unregisterReceiver(mActionReceiver);
        mExecutor.shutdown();
        Log.i(TAG, "Service instance destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getExtras() != null) {
            String action = intent.getExtras().getString(Constants.BUNDLE_SERVICE_ACTION);
            if (Constants.ACTION_START_SERVICE.equals(action)) {
                // Queued behind onCreate's parsing on the same single thread, so the table is
                // complete before the check runs.
                mExecutor.execute(() -> {
                    Log.i(TAG, "Starting service...");
                    checkConnectedDevice();
                    Log.i(TAG, "Service is working now");
                });
            } else if (Constants.ACTION_RESET_SERVICE.equals(action)) {
                // Runs on the calling thread, not the executor, and clears the found device so the
                // next start or attach detects it again.
                mDeviceName = null;
                Log.i(TAG, "Service reset");
            } else if (Constants.ACTION_STOP_SERVICE.equals(action)) {
                Log.i(TAG, "Stopping service...");
                stopSelf();
                Log.i(TAG, "Service stopped");
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "Task removed, stopping service...");
        // Ends the service when the user removes the app's task.
        stopSelf();
        Log.i(TAG, "Service stopped");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void setupReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mActionReceiver, filter);
    }

    private void parseSupportedDevices() {
        Log.i(TAG, "Start parsing supported devices list...");
        XmlResourceParser parser = getResources().getXml(R.xml.device_filter);
        try {
            // Reads the XML event stream once; only usb-device start tags are used and every other
            // event is skipped.
            int eventType = parser.next();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG) {
                    if (parser.getName().equals("usb-device")) {
                        String vendor = "";
                        String product = "";
                        for (int index = 0; index < parser.getAttributeCount(); index++) {
                            if (parser.getAttributeName(index).equals("vendor-id")) {
                                vendor = parser.getAttributeValue(index);
                            }
                            else if (parser.getAttributeName(index).equals("product-id")) {
                                product = parser.getAttributeValue(index);
                            }
                        }
                        // A tag missing either attribute is skipped. Values are kept as raw
                        // strings, so they match later only in the decimal form Integer.toString
                        // produces: vendor-id="1234" matches a device whose vendor id is 1234, but
                        // a hex spelling of the same number does not.
                        if (!vendor.isEmpty() && !product.isEmpty()) {
                            ArrayList<String> productList = mSupportedDevicesMap.get(vendor);
                            if (productList == null) {
                                productList = new ArrayList<>();
                            }
                            // Several tags with one vendor collect into one list; a repeated
                            // product is stored twice, which the later contains() check tolerates.
                            productList.add(product);
                            mSupportedDevicesMap.put(vendor, productList);
                            Log.i(TAG, String.format("New device added: vendor %s, product %s", vendor, product));
                        }
                    }
                }
                eventType = parser.next();
            }
            Log.i(TAG, "Parsing supported devices list finished");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
    }

    private void checkConnectedDevice() {
        Log.i(TAG, "Scanning for connected device...");
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Returning early while a device name is held stops repeated attach broadcasts from
        // requesting permission again.
        if (manager == null || mDeviceName != null) {
            Log.w(TAG, "USB manager not working or connection is already established");
            return;
        }
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        if (deviceList.isEmpty()) {
            Log.w(TAG, "No device connected");
            // Sticky, so a subscriber that registers later still learns that nothing is connected.
            EventBus.getDefault().postSticky(new StateChangedEvent.UsbStateChangedEvent(StateChangedEvent.USB_STATE.USB_NO_DEVICE));
            return;
        }

        UsbDevice usbDevice = null;
        // HashMap iteration order is unspecified, so with two supported devices attached either
        // one may be chosen. The loop stops at the first match, and usbDevice keeps that device.
        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
            usbDevice = entry.getValue();
            String vendor = Integer.toString(usbDevice.getVendorId());
            String product = Integer.toString(usbDevice.getProductId());
            ArrayList<String> productList = mSupportedDevicesMap.get(vendor);
            if (productList != null && productList.contains(product)) {
                mDeviceName = usbDevice.getDeviceName();
                Log.i(TAG, String.format("Connected device found: %s", mDeviceName));
                break;
            }
        }

        if (mDeviceName != null) {
            Log.i(TAG, "Trying to request connection permission...");
            // The user's answer returns as an ACTION_USB_PERMISSION broadcast to mActionReceiver,
            // registered in setupReceiver.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
            manager.requestPermission(usbDevice, permissionIntent);
        } else {
            Log.w(TAG, "No supported device connected");
            EventBus.getDefault().postSticky(new StateChangedEvent.UsbStateChangedEvent(StateChangedEvent.USB_STATE.USB_NO_DEVICE));
        }
    }

    private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                Log.i(TAG, "Device attached");
                // Runs the check on the executor thread, keeping it in order with parsing and
                // start commands.
                mExecutor.execute(() -> checkConnectedDevice());
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                Log.i(TAG, "Device detached");
                // Posted non-sticky and without clearing mDeviceName, so a later attach is ignored
                // by the check until the reset action runs.
                EventBus.getDefault().post(new StateChangedEvent.UsbDeviceDetachedEvent());
            }
            else if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Log.i(TAG, "Connection permission granted");
                    // Carries the name recorded by checkConnectedDevice. The event is not sticky,
                    // so only subscribers registered at this moment receive it.
                    EventBus.getDefault().post(new StateChangedEvent.UsbConnectorAttachedEvent(mDeviceName));
                }
                else {
                    Log.w(TAG, "Connection permission not granted");
                    EventBus.getDefault().postSticky(new StateChangedEvent.UsbStateChangedEvent(StateChangedEvent.USB_STATE.USB_PERMISSION_NOT_GRANTED));
                    // Clearing the name lets the next attach or start command find the device and
                    // ask again.
                    mDeviceName = null;
                }
            }
        }
    };
}
