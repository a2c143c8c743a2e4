package en.ensotech.swaveapp.stand;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;

import en.ensotech.swaveapp.Formatter;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the controller's Bluetooth LE module, not part of the app: it attaches a
 * ControllerStandIn to the app through Robolectric's Bluetooth shadows, so that the app's own
 * BleScanService, BleConnector, CommunicationService, PacketQueue and ControllerNegotiator do the
 * work. The module advertises (a scan result of ShadowBluetoothLeScanner), accepts a GATT
 * connection (ShadowBluetoothDevice's connection interceptor), asks an unbonded phone for a PIN
 * (an ordered ACTION_PAIRING_REQUEST, variant PIN) and bonds when the PIN given through
 * BluetoothDevice.setPin is right (a wrong one ends the connection with status 19), offers its
 * service (notify characteristic ...5cb8 with its CCCD, write characteristic ...5cba) and MTU
 * 247, hands each characteristic write to the controller and sends the controller's answer back
 * as one notification once the app has enabled them. Callbacks come on the module's own thread
 * and, for the steps the shadows run, on the app's calling thread.
 *
 * API (tests also need @Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class}),
 * so that the phone has Bluetooth LE and the app's services run):
 *   BleControllerLink.attach(controller)   advertises ADDRESS (range 2 of Formatter) named NAME,
 *                                          PIN "123456"; the phone's Bluetooth is on and the app
 *                                          may use location (change either after attaching)
 *   attach(controller, address, pin)       another address (Formatter.ADDRESS_PREFIX_RANGE_1/2 +
 *                                          ":xx:xx:xx") or PIN
 *   bonded()                               the phone is already paired: no PIN is asked
 *   failNextConnection(status)             the next connection attempt fails with this GATT
 *                                          status (e.g. 62, not established) instead of connecting
 *   setAdvertising(boolean)                false: scans no longer find it
 *   getAddress(), getPin()
 *   getPinReceived()                       the last PIN the app gave, or null
 *   isConnected()                          a GATT connection is open and not closed by the app
 * To connect without the screens: attach(...).bonded(), then
 * ServiceController.getInstance().connectToBleDevice(link.getAddress()), idling the main looper
 * until EscCommunicator.getInstance().getEscInitData().DeviceType is the controller's type.
 */
public class BleControllerLink {
    public static final String ADDRESS = Formatter.ADDRESS_PREFIX_RANGE_2 + ":1A:2B:3C";
    public static final String NAME = "Swave ESC";
    public static final String PIN = "123456";

    private static final UUID SERVICE = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
    private static final UUID NOTIFY_CHARACTERISTIC = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
    private static final UUID WRITE_CHARACTERISTIC = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int CONNECTION_DELAY = 50;
    private static final int PAIRING_TIMEOUT = 30000;
    private static final int STATUS_REMOTE_USER_TERMINATED = 19;

    private final ControllerStandIn mController;
    private final String mPin;
    private final BluetoothDevice mDevice;
    private final ShadowBluetoothLeScanner mScanner;
    private final ScanResult mScanResult;
    private final ExecutorService mRadio = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BleControllerLink");
        thread.setDaemon(true);
        return thread;
    });

    private volatile BluetoothGatt mGatt;
    private volatile BluetoothGattCallback mAppCallback;
    private volatile BluetoothGattCharacteristic mNotifyCharacteristic;
    private volatile boolean mNotifying;
    private volatile String mPinReceived;
    private volatile int mNextConnectionFailure;

    public static BleControllerLink attach(ControllerStandIn controller) {
        return attach(controller, ADDRESS, PIN);
    }

    public static BleControllerLink attach(ControllerStandIn controller, String address, String pin) {
        return new BleControllerLink(controller, address, pin);
    }

    private BleControllerLink(ControllerStandIn controller, String address, String pin) {
        mController = controller;
        mPin = pin;
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        mDevice = adapter.getRemoteDevice(address);
        shadowOf(mDevice).setName(NAME);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);
        mScanner = shadowOf(adapter.getBluetoothLeScanner());
        mScanResult = new ScanResult(mDevice, null, -60, 0);
        setAdvertising(true);
    }

    public BleControllerLink bonded() {
        ShadowBluetoothDevice device = shadowOf(mDevice);
        device.setCreatedBond(true);
        device.setBondState(BluetoothDevice.BOND_BONDED);
        return this;
    }

    public void failNextConnection(int status) {
        mNextConnectionFailure = status;
    }

    public void setAdvertising(boolean advertising) {
        if (advertising) {
            mScanner.addScanResult(mScanResult);
        } else {
            Set<ScanResult> results = ReflectionHelpers.getField(mScanner, "scanResults");
            results.remove(mScanResult);
        }
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public String getPin() {
        return mPin;
    }

    public String getPinReceived() {
        return mPinReceived;
    }

    public boolean isConnected() {
        BluetoothGatt gatt = mGatt;
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /******************* GATT **************************/

    /**
     * Runs inside connectGatt, on the app's thread: the module's service is offered and the
     * connection is made on the module's thread once connectGatt has returned to the app.
     */
    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        mNotifyCharacteristic = notify;
        mNotifying = false;
        mAppCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Relay(mAppCallback));
        mGatt = gatt;
        Thread caller = Thread.currentThread();
        mRadio.execute(() -> {
            sleep(CONNECTION_DELAY);
            while (caller.isAlive() && Arrays.stream(caller.getStackTrace())
                    .anyMatch(frame -> frame.getMethodName().equals("connectGatt"))) {
                sleep(5);
            }
            int failure = mNextConnectionFailure;
            mNextConnectionFailure = 0;
            if (failure != 0) {
                mAppCallback.onConnectionStateChange(gatt, failure, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            shadowGatt.notifyConnection(mDevice.getAddress());
            if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED) pair(gatt);
        });
    }

    /**
     * The controller asks for a PIN and waits for it as a module does, until the app closes the
     * connection or the pairing times out.
     */
    private void pair(BluetoothGatt gatt) {
        ShadowBluetoothDevice device = shadowOf(mDevice);
        ReflectionHelpers.setField(device, "pin", null);
        Intent request = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST);
        request.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        request.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(request, null);
        long deadline = System.currentTimeMillis() + PAIRING_TIMEOUT;
        while (device.getPin() == null) {
            if (shadowOf(gatt).isClosed()) return;
            if (System.currentTimeMillis() > deadline) break;
            sleep(10);
        }
        byte[] pin = device.getPin();
        mPinReceived = pin == null ? null : new String(pin);
        if (mPin.equals(mPinReceived)) {
            device.setCreatedBond(true);
            device.setBondState(BluetoothDevice.BOND_BONDED);
            broadcastBondState(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
        } else {
            device.setBondState(BluetoothDevice.BOND_NONE);
            broadcastBondState(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
            mAppCallback.onConnectionStateChange(gatt, STATUS_REMOTE_USER_TERMINATED, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private void broadcastBondState(int state, int previousState) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previousState);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** One request frame in, the controller's answer out as one notification. */
    private void deliver(byte[] request) {
        byte[] answer = mController.answer(request);
        BluetoothGatt gatt = mGatt;
        if (answer.length == 0 || !mNotifying || gatt == null || shadowOf(gatt).isClosed()) return;
        BluetoothGattCharacteristic notify = mNotifyCharacteristic;
        notify.setValue(answer);
        mAppCallback.onCharacteristicChanged(gatt, notify, answer);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sits between the shadow and the app's callback: passes every callback on, and takes the
     * CCCD and characteristic writes on the module's side.
     */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback mApp;

        Relay(BluetoothGattCallback app) {
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mApp.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD.equals(descriptor.getUuid())) {
                mNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (WRITE_CHARACTERISTIC.equals(characteristic.getUuid())) {
                byte[] request = characteristic.getValue().clone();
                mRadio.execute(() -> deliver(request));
            }
            mApp.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
