/*
 * Runs a time-limited Bluetooth LE scan as a started service and reports the results as sticky
 * EventBus events. onCreate picks the scanning API once: the BluetoothLeScanner with a
 * ScanCallback on Lollipop and later, or the adapter's legacy LeScanCallback before that. Start
 * and stop commands are queued on one scheduled thread, so startScan and stopScan never overlap
 * and mScanning changes only there. Each discovered device goes through an address-range check. A
 * finished scan posts a completion event and stops the service.
 */
package en.ensotech.swaveapp.Services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.SparseArray;

import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Constants;
import en.ensotech.swaveapp.Formatter;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class BleScanService extends Service {

    /**
     * Maps the integers given by getInt back to constants; the static block fills the lookup once
     * from values().
     */
    public enum ADDRESS_RANGE {
        UNDEFINED(0),
        RANGE_1(1),
        RANGE_2(2);

        private int number;
        private static SparseArray<ADDRESS_RANGE> array;
        static {
            array = new SparseArray<>();
            for (ADDRESS_RANGE key : ADDRESS_RANGE.values()) {
                array.put(key.number, key);
            }
        }

        ADDRESS_RANGE(int number) {
            this.number = number;
        }

        public int getInt() {
            return number;
        }

        /**
         * Overloads the enum's built-in valueOf(String). A number with no constant, such as 3,
         * makes the SparseArray lookup return null instead of throwing.
         */
        public static ADDRESS_RANGE valueOf(int number) {
            return (array.get(number));
        }
    }

    private static final int SCAN_PERIOD = 10000;

    /**
     * One thread shared by commands, the scan-failure callback and the timed stop, which keeps
     * start and stop serialised.
     */
    private ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();

    private boolean mScanning;
    private BluetoothAdapter mAdapter;
    private BluetoothLeScanner mScanner;
    private BluetoothAdapter.LeScanCallback mAdapterCallback;
    private ScanCallback mScannerCallback;

    @Override
    public void onCreate() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        // Without a manager or adapter both callbacks stay null, so startScan starts no scan but
        // still schedules the stop, and the finished event arrives after SCAN_PERIOD.
        if (manager == null) {
            return;
        }
        mAdapter = manager.getAdapter();
        if (mAdapter == null) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mScanner = mAdapter.getBluetoothLeScanner();
            mScannerCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    setDiscoveredDevice(result.getDevice());
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (ScanResult scanResult : results) {
                        setDiscoveredDevice(scanResult.getDevice());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // Routed through the executor so stopScan runs on the same thread as
                    // startScan.
                    mExecutor.execute(() -> stopScan());
                }
            };
        } else {
            mAdapterCallback = (device, rssi, scanRecord) -> setDiscoveredDevice(device);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null ) {
            String action = intent.getExtras().getString(Constants.BUNDLE_SERVICE_ACTION);
            if (Constants.ACTION_START_SERVICE.equals(action)) {
                mExecutor.execute(() -> startScan());
            } else if (Constants.ACTION_STOP_SERVICE.equals(action)) {
                mExecutor.execute(() -> stopScan());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A scan still running is stopped by its scheduled stop, which shutdown lets run.
        mExecutor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startScan() {
        // A repeated start during a scan neither restarts it nor schedules a second stop.
        if (mScanning) {
            return;
        }

        mScanning = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && mScanner != null && mScannerCallback != null) {
            mScanner.startScan(mScannerCallback);
        } else if (mAdapter != null && mAdapterCallback != null) {
            mAdapter.startLeScan(mAdapterCallback);
        }

        // The scan ends on its own after SCAN_PERIOD milliseconds
        mExecutor.schedule(() -> stopScan(), SCAN_PERIOD, TimeUnit.MILLISECONDS);
    }

    private void stopScan() {
        // When a stop command has already ended the scan, the later scheduled stop returns here
        // and posts no second finished event.
        if (!mScanning) {
            return;
        }

        mScanning = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && mScanner != null && mScannerCallback != null) {
            mScanner.stopScan(mScannerCallback);
        } else if (mAdapter != null && mAdapterCallback != null) {
            mAdapter.stopLeScan(mAdapterCallback);
        }

        // Sticky, so a subscriber that registers after the scan ends still receives it.
        EventBus.getDefault().postSticky(new StateChangedEvent.BleScanFinishedEvent());
        stopSelf();
    }

    private void setDiscoveredDevice(BluetoothDevice bluetoothDevice) {
        ADDRESS_RANGE range = Formatter.bluetoothAddressRange(bluetoothDevice.getAddress());
        // Devices outside both ranges are dropped. Each callback for a kept device posts a new
        // sticky event, so a device seen several times is reported several times.
        if (range == ADDRESS_RANGE.RANGE_1 || range == ADDRESS_RANGE.RANGE_2) {
            EventBus.getDefault().postSticky(new StateChangedEvent.BleDeviceDiscoveredEvent(bluetoothDevice));
        }
    }
}
