/*
 * Opens a GATT connection to one BLE controller by address, brings it to a usable state, then
 * sends request bytes to it and passes notification bytes back, reporting progress and failures as
 * sticky state events on the default EventBus. The constructor registers a pairing broadcast
 * receiver and calls connectGatt. Once the link is up and the device is bonded, either at connect
 * time or when the bond broadcast arrives, service discovery runs. On Lollipop and later an MTU
 * request follows, then setupServices enables notifications by writing the configuration
 * descriptor, and onDescriptorWrite caches the write characteristic and posts BLE_DEVICE_READY.
 * GATT-side failures end in closeConnection, which unregisters the receiver once, may remove the
 * bond, closes the GATT and posts BLE_DEVICE_DISCONNECTED.
 */
package en.ensotech.swaveapp.Connectors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import en.ensotech.swaveapp.BusEvents.DataExchangeEvent;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Formatter;
import en.ensotech.swaveapp.Managers.PreferencesManager;
import en.ensotech.swaveapp.Repository;
import en.ensotech.swaveapp.Services.BleScanService;
import en.ensotech.swaveapp.SwaveApplication;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * Establishes BLE connection with device and is responsible for all data exchanges
 */

public class BleConnector {

    private static final String TAG = "BleConnector";

    /**
     * These strings are compared against UUID.toString(), which yields lowercase hex, so they must
     * stay lowercase for onDescriptorWrite and onCharacteristicChanged to match.
     */
    private static final String UUID_SWAVE_SERVICE = "0783b03e-8535-b5a0-7140-a304d2495cb7";
    private static final String UUID_SWAVE_NOTIFICATION_CHARACTERISTIC = "0783b03e-8535-b5a0-7140-a304d2495cb8";
    private static final String UUID_SWAVE_WRITING_CHARACTERISTIC = "0783b03e-8535-b5a0-7140-a304d2495cba";
    /**
     * setupServices writes to this descriptor to turn notifications on, and onDescriptorWrite
     * recognises the completion of that write by this UUID.
     */
    private static final String UUID_CLIENT_CHARACTERISTIC_CONFIGURATION = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Compared against EXTRA_PAIRING_VARIANT together with the public passkey-confirmation
     * constant; in SMART mode both variants are auto-confirmed.
     */
    private static final int PAIRING_VARIANT_CONSENT = 3;
    /**
     * Connection status codes handled in onConnectionStateChange. Any other non-success status
     * closes the connection as a disconnect does.
     */
    private static final int GATT_CONNECTION_TIMEOUT = 8;
    private static final int GATT_REMOTE_DEVICE_ERROR = 19;
    private static final int GATT_LOCAL_HOST_ERROR = 22;
    private static final int GATT_INTERNAL_ERROR = 129;
    private static final int GATT_ERROR = 133;

    /**
     * Milliseconds slept on the calling thread before discoverServices, both after a bonded
     * connect and after a bond completes.
     */
    private static final int SERVICES_DISCOVERY_DELAY = 100;

    /**
     * Set once by createConnection and not cleared here. The pairing receiver matches broadcast
     * addresses against its device, and writeData, setPin and getName act on it.
     */
    private BluetoothGatt mGatt;
    /**
     * Null until the notification descriptor write succeeds; writeData drops data while it is
     * null.
     */
    private BluetoothGattCharacteristic mWriteChar;
    /**
     * Holds a PIN the user chose to remember in setPin until the bond completes; it is then stored
     * under the device address and cleared.
     */
    private String mConnectorPin;
    /**
     * Lets closeConnection unregister the receiver only once, even when it is reached repeatedly
     * from several failure paths.
     */
    private final AtomicBoolean mReceiverRegistered = new AtomicBoolean();

    /**
     * Creates intent filter, connector and performs device connection
     *
     * @param deviceAddress MAC address of device
     */
    public BleConnector(final String deviceAddress) {
        Context context = SwaveApplication.getAppContext();
        // The receiver is registered before connectGatt, so a pairing request raised by the
        // connection attempt finds it in place.
        setFilter(context);
        createConnection(context, deviceAddress);
    }

    /*
     * Intent filter for pairing broadcasts
     *
     * @param context Application context
     */
    private void setFilter(Context context) {
        IntentFilter filter = new IntentFilter();
        // The high priority puts this receiver ahead of lower-priority receivers of the ordered
        // pairing broadcast, so abortBroadcast in onReceive can stop the request from reaching
        // them.
        filter.setPriority(999);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(mActionReceiver, filter);
        mReceiverRegistered.set(true);
    }

    /**
     * Performs real device connection
     *
     * @param context       Application context
     * @param deviceAddress MAC address of device
     */
    private void createConnection(Context context, final String deviceAddress) {
        Log.i(TAG, String.format("Creating device connection, address: %s", deviceAddress));
        // Get system bluetooth manager to manage device
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // On this return, and the one for a missing device, mGatt stays null, so the receiver
        // ignores every broadcast and writeData, setPin and getName do nothing. The receiver stays
        // registered until closeConnection.
        if (bluetoothManager == null) {
            Log.w(TAG, "Bluetooth manager not working");
            return;
        }
        // Get and check device
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        if (device == null) {
            Log.w(TAG, "Bluetooth device not found");
            return;
        }
        // Get device bond state
        int bondState = device.getBondState();
        Log.i(TAG, String.format("Device bond state: %d", bondState));
        // Remove device bond, if in range #1 or bond is forbidden
        if (Formatter.bluetoothAddressRange(device.getAddress()) == BleScanService.ADDRESS_RANGE.RANGE_1
                || !Repository.getInstance().isBleBondSupported()) {
            // Bonds are dropped before connecting for range 1 addresses, or once bonding has been
            // marked unsupported in the GATT_INTERNAL_ERROR branch. Such devices therefore start
            // each connection unbonded.
            if (bondState != BluetoothDevice.BOND_NONE)
                unbindDevice(device);
        }
        // Create and open connection
        Log.i(TAG, "Connecting to device...");
        // TRANSPORT_LE requests a low-energy link on API 23 and later; older versions only offer
        // the three-argument connectGatt. With autoConnect false, a direct connection is
        // attempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        else
            mGatt = device.connectGatt(context, false, mGattCallback);
    }

    /**
     * Gatt callback is used for handling connection to device
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Only GATT_SUCCESS with STATE_CONNECTED continues the setup. Success with
        // STATE_DISCONNECTED and every non-success status close the connection, and the named
        // statuses also post a specific state and force an unbind.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, String.format("Connection state changed: status %d, new state %d", status, newState));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    EventBus.getDefault().postSticky(new StateChangedEvent.BleStateChangedEvent(StateChangedEvent.BLE_STATE.BLE_DEVICE_CONNECTED));
                    // When the device is not yet bonded, discovery waits for the BOND_BONDED
                    // broadcast, which mActionReceiver answers by starting it instead.
                    if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                        try {
                            Thread.sleep(SERVICES_DISCOVERY_DELAY);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mGatt.discoverServices();
                    } else
                        Log.i(TAG, "Waiting for device pairing...");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, "Device disconnected");
                    // A normal disconnect keeps the bond unless the range or bond-support rules in
                    // closeConnection remove it.
                    closeConnection(false);
                }
            } else if (status == GATT_CONNECTION_TIMEOUT) {
                Log.w(TAG, "Remote device not responding");
                EventBus.getDefault().postSticky(new StateChangedEvent.BleStateChangedEvent(StateChangedEvent.BLE_STATE.BLE_DEVICE_NOT_RESPONDING));
                closeConnection(true);
            } else if (status == GATT_REMOTE_DEVICE_ERROR) {
                Log.w(TAG, "Remote device terminate the connection");
                EventBus.getDefault().postSticky(new StateChangedEvent.BleStateChangedEvent(StateChangedEvent.BLE_STATE.BLE_DEVICE_FAILURE));
                // Passes null as the stored PIN for this address before the forced unbind.
                Repository.getInstance().setBlePin(gatt.getDevice().getAddress(), null);
                closeConnection(true);
            } else if (status == GATT_LOCAL_HOST_ERROR) {
                Log.w(TAG, "Local host terminate the connection");
                EventBus.getDefault().postSticky(new StateChangedEvent.BleStateChangedEvent(StateChangedEvent.BLE_STATE.BLE_LOCAL_HOST_FAILURE));
                closeConnection(true);
            } else if (status == GATT_INTERNAL_ERROR || status == GATT_ERROR) {
                Log.w(TAG, "Remote device not working");
                EventBus.getDefault().postSticky(new StateChangedEvent.BleStateChangedEvent(StateChangedEvent.BLE_STATE.BLE_DEVICE_NOT_WORKING));
                // A bonded device failing this way clears the global bond-support flag. While that
                // flag is false, createConnection and closeConnection remove the bond of any
                // device, since both test isBleBondSupported.
                if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED)
                    Repository.getInstance().setBleBondSupported(false);
                closeConnection(true);
            } else {
                Log.w(TAG, "Device connection failed");
                // Other statuses post no failure state and do not force an unbind; closeConnection
                // still posts BLE_DEVICE_DISCONNECTED.
                closeConnection(false);
            }
        }

        // On success the chain continues to the MTU request, whose completion in onMtuChanged runs
        // setupServices; before Lollipop requestMtu is unavailable, so setup runs at once.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, String.format("Device services discovered, status %d", status));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Update connection MTU size
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    gatt.requestMtu(247);
                else
                    setupServices(gatt);
            } else {
                // Check if all services are discovered
                EventBus.getDefault().postSticky(new StateChangedEvent.BleStateChangedEvent(StateChangedEvent.BLE_STATE.BLE_DEVICE_NOT_SUPPORTED));
                closeConnection(true);
            }
        }

        // Setup proceeds only when the MTU request succeeds; a refused MTU is handled like an
        // unsupported device.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.i(TAG, String.format("Device mtu changed, status %d, mtu %d", status, mtu));
            if (status == BluetoothGatt.GATT_SUCCESS)
                setupServices(gatt);
            else {
                // Check if all services are discovered
                EventBus.getDefault().postSticky(new StateChangedEvent.BleStateChangedEvent(StateChangedEvent.BLE_STATE.BLE_DEVICE_NOT_SUPPORTED));
                closeConnection(true);
            }
        }

        // Acts only on the notification descriptor written by setupServices and ignores writes to
        // any other descriptor. Its success is the last setup step.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG, String.format("Device descriptor updated, status %d", status));
            // Enable data responses from service
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            BluetoothGattService service = characteristic.getService();
            if (UUID_SWAVE_SERVICE.equals(service.getUuid().toString())
                    && UUID_SWAVE_NOTIFICATION_CHARACTERISTIC.equals(characteristic.getUuid().toString())
                    && UUID_CLIENT_CHARACTERISTIC_CONFIGURATION.equals(descriptor.getUuid().toString())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // If the service has no such characteristic, mWriteChar is null and writeData
                    // sends nothing even after BLE_DEVICE_READY.
                    mWriteChar = service.getCharacteristic(UUID.fromString(UUID_SWAVE_WRITING_CHARACTERISTIC));
                    // Notify controller connection is ready
                    EventBus.getDefault().postSticky(new StateChangedEvent.BleStateChangedEvent(StateChangedEvent.BLE_STATE.BLE_DEVICE_READY));
                } else {
                    // Check if required services are available
                    EventBus.getDefault().postSticky(new StateChangedEvent.BleStateChangedEvent(StateChangedEvent.BLE_STATE.BLE_DEVICE_NOT_SUPPORTED));
                    closeConnection(true);
                }
            }
        }

        // Callback used to handle data received from device
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Changes on any other characteristic are dropped. The value is posted without sticky,
            // so only current subscribers receive it.
            if (UUID_SWAVE_NOTIFICATION_CHARACTERISTIC.equals(characteristic.getUuid().toString())) {
                EventBus.getDefault().post(new DataExchangeEvent(DataExchangeEvent.EXCHANGE_TYPE.RESPONSE_RECEIVED, characteristic.getValue()));
            }
        }
    };

    /**
     * Perform services setup through enabling characteristic client descriptor
     *
     * @param gatt GATT object for service setup
     */
    private void setupServices(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(UUID.fromString(UUID_SWAVE_SERVICE));
        // The service, the notification characteristic and its configuration descriptor are each
        // required: a missing one posts BLE_DEVICE_NOT_SUPPORTED and force-closes.
        if (service == null) {
            Log.w(TAG, "Swave service not found");
            EventBus.getDefault().postSticky(new StateChangedEvent.BleStateChangedEvent(StateChangedEvent.BLE_STATE.BLE_DEVICE_NOT_SUPPORTED));
            closeConnection(true);
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(UUID_SWAVE_NOTIFICATION_CHARACTERISTIC));
        if (characteristic == null) {
            Log.w(TAG, "Notification characteristic not found");
            EventBus.getDefault().postSticky(new StateChangedEvent.BleStateChangedEvent(StateChangedEvent.BLE_STATE.BLE_DEVICE_NOT_SUPPORTED));
            closeConnection(true);
            return;
        }
        // Enabling notifications locally does not make the device send them; the descriptor write
        // below asks the device itself.
        gatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(UUID_CLIENT_CHARACTERISTIC_CONFIGURATION));
        if (descriptor == null) {
            Log.w(TAG, "Client characteristic not found");
            EventBus.getDefault().postSticky(new StateChangedEvent.BleStateChangedEvent(StateChangedEvent.BLE_STATE.BLE_DEVICE_NOT_SUPPORTED));
            closeConnection(true);
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The outcome of this write, success or failure, arrives in onDescriptorWrite.
        gatt.writeDescriptor(descriptor);
    }

    /*
     * Broadcast receiver, provides device pairing through PIN
     */
    private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        // Pairing requests are answered according to the connection mode, and a completed bond
        // stores a remembered PIN and starts service discovery.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, String.format("Received system event: action %s", intent.getAction()));
            // The device the broadcast refers to. It is used for confirmation, PIN entry and PIN
            // storage. Broadcasts about other devices are left to the system.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // mGatt is null until connectGatt returns, so broadcasts that arrive earlier are
            // ignored.
            if (mGatt == null || !device.getAddress().equals(mGatt.getDevice().getAddress()))
                return;

            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                // With ERROR as the default, a missing variant matches none of the handled
                // variants, and the request is left to other receivers.
                int variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
                PreferencesManager.BLE_CONNECTION_MODE mode = Repository.getInstance().getBleConnectionMode();
                // REGULAR never calls abortBroadcast, so the request goes on to other receivers; a
                // mode other than REGULAR or SMART behaves the same way.
                if (mode == PreferencesManager.BLE_CONNECTION_MODE.REGULAR) {
                    Log.i(TAG, String.format("Using system functionality to pair to device, variant: %d", variant));
                    // We are using system pairing interface in this case
                } else if (mode == PreferencesManager.BLE_CONNECTION_MODE.SMART) {
                    Log.i(TAG, String.format("Using app functionality to pair to device, variant: %d", variant));
                    // Execute attempt of automatic pairing on passkey confirmation and consent variants
                    if (variant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION
                            || variant == PAIRING_VARIANT_CONSENT) {
                        Log.i(TAG, "Trying to confirm pairing...");
                        try {
                            // setPairingConfirmation is reached by reflection, and abortBroadcast
                            // runs only after invoke returns, so on an exception the request still
                            // reaches other receivers.
                            Method setPairingConfirmation = device.getClass().getMethod("setPairingConfirmation", boolean.class);
                            setPairingConfirmation.invoke(device, true);
                            abortBroadcast();
                        } catch (Exception e) {
                            Log.w(TAG, "Pairing auto-confirmation failed");
                            e.printStackTrace();
                        }
                    } else if (variant == BluetoothDevice.PAIRING_VARIANT_PIN) {
                        Log.i(TAG, "Device PIN requested");
                        // With a PIN saved for this address it is sent at once; with none, a
                        // sticky BleDevicePairingEvent asks the UI, which answers later through
                        // setPin.
                        String pin = Repository.getInstance().getBlePin(device.getAddress());
                        // Check if there is saved PIN key for this device
                        if (pin != null) {
                            Log.i(TAG, "Saved PIN sent");
                            device.setPin(pin.getBytes());
                        } else {
                            Log.i(TAG, "No PIN saved, showing enter dialog...");
                            EventBus.getDefault().postSticky(new StateChangedEvent.BleDevicePairingEvent());
                        }
                        // Aborted in both cases, so lower-priority receivers do not get this PIN
                        // request.
                        abortBroadcast();
                    }
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                // Only BOND_BONDED is acted on; other bond states are just logged.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                Log.i(TAG, String.format("Device bond state changed, new state: %d", state));
                if (state == BluetoothDevice.BOND_BONDED) {
                    // Save device PIN if specified
                    if (mConnectorPin != null) {
                        // A PIN given to setPin with remember set is stored only once the bond
                        // succeeds, then cleared so a later bond does not store it again.
                        Repository.getInstance().setBlePin(device.getAddress(), mConnectorPin);
                        mConnectorPin = null;
                        Log.i(TAG, "Device PIN saved");
                    }
                    try {
                        // This delay and the discovery call mirror the bonded path in
                        // onConnectionStateChange, which skipped discovery while the device was
                        // unbonded.
                        Thread.sleep(SERVICES_DISCOVERY_DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Launch services discovering after device was paired
                    mGatt.discoverServices();
                }
            }
        }
    };

    /**
     * Sets device pairing PIN
     *
     * @param pin    Device PIN specified by user
     * @param remember Shows if specified pin should be stored by application
     */
    public void setPin(final String pin, final boolean remember) {
        Log.i(TAG, "Device PIN entered");
        // Check if connection exists
        if (mGatt != null) {
            // Perform pin pairing
            mGatt.getDevice().setPin(pin.getBytes());
            // With remember false, any PIN held from an earlier call is cleared, so only the
            // latest entry can be stored when BOND_BONDED arrives. Without a connection, the PIN
            // is neither sent nor held.
            mConnectorPin = remember ? pin : null;
        }
    }

    /**
     * Returns bluetooth device name
     *
     * @return Bluetooth device name or NULL if not connected
     */
    public String getName() {
        String connectorName = null;
        // Read device name
        if (mGatt != null)
            connectorName = mGatt.getDevice().getName();
        return connectorName;
    }

    /**
     * Closes connection, removing device bond for range #1 devices, when bonding is not supported or when forced
     *
     * @param forceUnbind Flag used to force unbinding
     */
    public void closeConnection(final boolean forceUnbind) {
        // Called from the GATT callbacks, setupServices and outside callers. Each call posts
        // BLE_DEVICE_DISCONNECTED, even when no GATT was ever opened.
        Log.i(TAG, "Closing device connection...");
        // A closed connector handles no more pairing broadcasts. This may run more than once.
        if (mReceiverRegistered.getAndSet(false))
            SwaveApplication.getAppContext().unregisterReceiver(mActionReceiver);
        // mGatt is closed but keeps its reference, so getName and setPin still reach the same
        // device afterwards.
        if (mGatt != null) {
            // Unbind range #1 devices after disconnect
            BluetoothDevice device = mGatt.getDevice();
            // Example: a bonded device outside range 1, with bonding supported, keeps its bond
            // after a normal disconnect (forceUnbind false), but loses it after a timeout, which
            // passes true.
            if (Formatter.bluetoothAddressRange(device.getAddress()) == BleScanService.ADDRESS_RANGE.RANGE_1
                    || !Repository.getInstance().isBleBondSupported() || forceUnbind)
                unbindDevice(device);
            // Release connection
            mGatt.close();
        }
        Log.i(TAG, "Device connection closed");
        EventBus.getDefault().postSticky(new StateChangedEvent.BleStateChangedEvent(StateChangedEvent.BLE_STATE.BLE_DEVICE_DISCONNECTED));
    }

    /**
     * Performs data write to controller
     *
     * @param data Byte array to write
     */
    public void writeData(byte[] data) {
        // Data is dropped without any event until onDescriptorWrite sets mWriteChar. REQUEST_SEND
        // is posted whatever writeCharacteristic returns.
        if (mWriteChar != null) {
            mWriteChar.setValue(data);
            mGatt.writeCharacteristic(mWriteChar);
            Log.i(TAG, "Send request: " + Formatter.bytesToHexString(data));
            EventBus.getDefault().post(new DataExchangeEvent(DataExchangeEvent.EXCHANGE_TYPE.REQUEST_SEND, data));
        }
    }

    /**
     * Removes existing bond between device and application
     *
     * @param device Device to unbind
     */
    private void unbindDevice(final BluetoothDevice device) {
        // removeBond is reached by reflection. Any exception is only printed, and the closing log
        // line is written whether or not the call succeeded.
        Log.i(TAG, "Removing device bond...");
        try {
            Method removeBond = device.getClass().getMethod("removeBond", (Class[]) null);
            removeBond.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "Device bond removed");
    }
}
