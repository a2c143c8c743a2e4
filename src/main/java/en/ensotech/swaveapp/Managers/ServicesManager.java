/*
 * Keeps the app's connection services in step with USB and BLE state events on the EventBus. On
 * creation it checks, on a single-thread executor, whether the device offers USB host and
 * Bluetooth LE, and posts the results as sticky state events that its own handlers then receive.
 * Control events start or stop the USB detection and BLE scan services through start intents. A
 * USB attach or a BLE connect request starts and binds the communication service.
 * mCommunicationService marks a bound service and gates pairing, closing and new connections,
 * while mBindPending covers the gap before the bind completes.
 */
package en.ensotech.swaveapp.Managers;

import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import en.ensotech.swaveapp.BusEvents.ServiceControlEvent;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent.BLE_STATE;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent.BleStateChangedEvent;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent.ControllerStateChangedEvent;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent.USB_STATE;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent.UsbStateChangedEvent;
import en.ensotech.swaveapp.Constants;
import en.ensotech.swaveapp.Repository;
import en.ensotech.swaveapp.Services.BleScanService;
import en.ensotech.swaveapp.Services.CommunicationService;
import en.ensotech.swaveapp.Services.CommunicationService.CONNECTION_TYPE;
import en.ensotech.swaveapp.Services.UsbDetectionService;
import en.ensotech.swaveapp.SwaveApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings("unused")
public class ServicesManager {

    private CommunicationService mCommunicationService;
    // Set while a bind to the communication service waits for onServiceConnected
    private boolean mBindPending;

    /**
     * One worker thread, so the startup support checks and the calls made after binding run in
     * order, one at a time, off the main thread.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Last USB state seen. It starts undefined and changes only in onUsbStateChangedEvent, which
     * acts on a state only when it differs from this value.
     */
    private USB_STATE mUsbState = USB_STATE.USB_UNDEFINED;
    /**
     * Last BLE state seen. It starts undefined and changes only in onBleStateChangedEvent, under
     * the same rule of acting only on a different state.
     */
    private BLE_STATE mBleState = BLE_STATE.BLE_UNDEFINED;

    /**
     * Application context from SwaveApplication; every intent, bind and system feature lookup here
     * goes through it.
     */
    private Context mContext;

    public ServicesManager() {

        mContext = SwaveApplication.getAppContext();
        // Registered before the checks are queued, so the state events those checks post also
        // reach this manager's own state handlers.
        EventBus.getDefault().register(this);
        mExecutor.execute(() -> {

            checkUsbSupport();
            checkBleSupport();
        });

    }

    /******************* Getters **************************/

    public USB_STATE getUsbState() {
        return mUsbState;
    }

    public BLE_STATE getBleState() {
        return mBleState;
    }

    public String getConnectorName() {
        // Null while no service is bound, including the wait between bindService and
        // onServiceConnected.
        return mCommunicationService != null ? mCommunicationService.getConnectorName() : null;
    }

    public boolean isConnected() {
        // True once the service is bound, not when the link to the controller is up; controller
        // readiness comes from the BLE and USB state events instead.
        return mCommunicationService != null;
    }

    /******************* Methods **************************/

    public void closeConnection() {
        // Only asks the bound service to close its link; it does not unbind or stop the service,
        // which the disconnected state handlers do.
        if (mCommunicationService != null)
            mCommunicationService.closeConnection();
    }

    /******************* Event Handlers **************************/

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onServiceControlEvent(ServiceControlEvent event) {

        // EventBus BACKGROUND mode keeps this off the main thread, so the intents below are sent
        // from a worker thread. Actions not listed reach default and are ignored.
        switch (event.getAction()) {

            case CHECK_USB_CONNECTION:
                startUsbDetectionService();
                break;

            case START_BLE_SCAN:
                startBleScanService();
                break;

            case STOP_BLE_SCAN:
                stopBleScanService();
                break;

            case INSTANTIATE_BLE_CONNECTION:
                // A new BLE connection starts only when no service is bound, and only for the
                // subclass event that carries the device address; a plain event with this action
                // is ignored.
                if(mCommunicationService == null && event instanceof ServiceControlEvent.InstantiateBleConnectionEvent) {
                    ServiceControlEvent.InstantiateBleConnectionEvent instantiateBleConnectionEvent =
                            (ServiceControlEvent.InstantiateBleConnectionEvent) event;
                    startCommunicationService(CONNECTION_TYPE.CONNECTION_BLE, instantiateBleConnectionEvent.getAddress());
                }
                break;

            case PAIR_BLE_DEVICE:
                // Pairing needs a bound service and the subclass event with the PIN and remember
                // flag; otherwise the request is dropped without notice.
                if(mCommunicationService != null && event instanceof ServiceControlEvent.PairBleDeviceEvent) {
                    ServiceControlEvent.PairBleDeviceEvent pairBleDeviceEvent =
                            (ServiceControlEvent.PairBleDeviceEvent) event;
                    mCommunicationService.pairBleConnector(pairBleDeviceEvent.getPin(), pairBleDeviceEvent.getRemember());
                }
                break;

            case CLOSE_DEVICE_CONNECTION:
                closeConnection();
                break;

            default:
                break;
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUsbConnectorAttachedEvent(StateChangedEvent.UsbConnectorAttachedEvent event) {

        // An attached USB connector opens a USB connection only when no service is bound, so an
        // existing BLE or USB connection is kept.
        if (mCommunicationService == null)
            startCommunicationService(CONNECTION_TYPE.CONNECTION_USB, event.getConnectorName());
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUsbDeviceDetachedEvent(StateChangedEvent.UsbDeviceDetachedEvent event) {

        // Only a USB connection is closed here; a BLE connection survives a USB device detach.
        if(mCommunicationService != null &&
                mCommunicationService.getConnectionType() == CONNECTION_TYPE.CONNECTION_USB) {
            closeConnection();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUsbStateChangedEvent(StateChangedEvent.UsbStateChangedEvent event) {

        USB_STATE newState = event.getState();

        // Acts on transitions only: a repeated state, such as a second USB_DEVICE_DISCONNECTED in
        // a row, leaves the service and the detection cycle untouched.
        if (mUsbState != newState) {

            mUsbState = newState;

            switch (mUsbState) {

                case USB_DEVICE_DISCONNECTED:

                    if (mCommunicationService != null || mBindPending) {

                        // Cleared by hand because unbinding does not call onServiceDisconnected;
                        // that callback fires only when the service's process goes away. Clearing
                        // it first also makes isConnected false before the stop begins. A pending
                        // bind is given up too, so no connection follows it.
                        mCommunicationService = null;
                        mBindPending = false;
                        stopCommunicationService();
                    }

                    // Restarts USB detection so a new controller can be found after the link is
                    // lost. It then posts a sticky controller-down state, so subscribers that
                    // register later see it too.
                    resetUsbDetectionService();
                    EventBus.getDefault().postSticky(new ControllerStateChangedEvent(false));

                    break;

                case USB_SERIAL_PORT_OPENED:
                    // An opened serial port counts as the controller being up, posted sticky for
                    // subscribers that register later.
                    EventBus.getDefault().postSticky(new ControllerStateChangedEvent(true));
                    break;

                default:
                    break;
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onBleStateChangedEvent(StateChangedEvent.BleStateChangedEvent event) {

        BLE_STATE newState = event.getState();

        // Same transition rule as the USB handler: a repeated BLE state is ignored.
        if (mBleState != newState) {

            mBleState = newState;

            switch (mBleState) {

                case BLE_DEVICE_READY:
                    EventBus.getDefault().postSticky(new ControllerStateChangedEvent(true));
                    break;

                case BLE_DEVICE_DISCONNECTED:

                    // Same cleanup as for USB, but with no detection restart afterwards, since BLE
                    // scanning starts only through control events.
                    if (mCommunicationService != null || mBindPending) {

                        mCommunicationService = null;
                        mBindPending = false;
                        stopCommunicationService();
                    }

                    EventBus.getDefault().postSticky(new ControllerStateChangedEvent(false));
                    break;

                default:
                    break;
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onControllerSystemErrorEvent(StateChangedEvent.ControllerSystemErrorEvent event) {
        closeConnection();
    }

    /******************* Methods **************************/

    private void checkUsbSupport() {

        // A flag already cleared in Repository skips the check entirely. No USB state event is
        // posted then, so mUsbState stays USB_UNDEFINED. The check can only turn support off.
        if (!Repository.getInstance().isUsbSupported()) return;

        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {

            Repository.getInstance().setUsbSupported(false);
            EventBus.getDefault().postSticky(
                    new UsbStateChangedEvent(USB_STATE.USB_SERVICE_NOT_AVAILABLE));
            return;
        }

        EventBus.getDefault().postSticky(
                new UsbStateChangedEvent(USB_STATE.USB_SERVICE_READY));
    }

    private void checkBleSupport() {

        if (!Repository.getInstance().isBleSupported()) return;

        // A missing LE feature clears the Repository flag, while a missing adapter below only
        // posts the unavailable state and leaves the flag set.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            Repository.getInstance().setBleSupported(false);
            EventBus.getDefault().postSticky(
                    new BleStateChangedEvent(BLE_STATE.BLE_SERVICE_NOT_AVAILABLE));
            return;
        }

        BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager == null || bluetoothManager.getAdapter() == null) {

            EventBus.getDefault().postSticky(
                    new BleStateChangedEvent(BLE_STATE.BLE_SERVICE_NOT_AVAILABLE));
            return;
        }

        EventBus.getDefault().postSticky(
                new BleStateChangedEvent(BLE_STATE.BLE_SERVICE_READY));
    }

    private void startUsbDetectionService() {

        // Each helper passes its request as the action extra and sends it through startService, so
        // these services take start, reset and stop through one entry point.
        Intent intent = new Intent(mContext, UsbDetectionService.class);
        intent.putExtra(Constants.BUNDLE_SERVICE_ACTION, Constants.ACTION_START_SERVICE);
        mContext.startService(intent);
    }

    private void resetUsbDetectionService() { // to restart USB detection cycle after lost controller

        Intent intent = new Intent(mContext, UsbDetectionService.class);
        intent.putExtra(Constants.BUNDLE_SERVICE_ACTION, Constants.ACTION_RESET_SERVICE);
        mContext.startService(intent);
    }

    @SuppressWarnings("unused")
    private void stopUsbDetectionService() {

        Intent intent = new Intent(mContext, UsbDetectionService.class);
        intent.putExtra(Constants.BUNDLE_SERVICE_ACTION, Constants.ACTION_STOP_SERVICE);
        mContext.startService(intent);
    }

    private void startBleScanService() {

        Intent intent = new Intent(mContext, BleScanService.class);
        intent.putExtra(Constants.BUNDLE_SERVICE_ACTION, Constants.ACTION_START_SERVICE);
        mContext.startService(intent);
    }

    private void stopBleScanService() {

        Intent intent = new Intent(mContext, BleScanService.class);
        intent.putExtra(Constants.BUNDLE_SERVICE_ACTION, Constants.ACTION_STOP_SERVICE);
        mContext.startService(intent);
    }

    private void startCommunicationService(CONNECTION_TYPE connectionType, String connectorName) {

        Intent intent = new Intent(mContext, CommunicationService.class);
        intent.putExtra(Constants.BUNDLE_SERVICE_ACTION, Constants.ACTION_START_SERVICE);
        // Type and connector travel only with the start intent; the bind intent below carries no
        // extras.
        intent.putExtra(Constants.BUNDLE_CONNECTION_TYPE, connectionType.getInt());
        intent.putExtra(Constants.BUNDLE_CONNECTOR_DATA, connectorName);

        // Starting service
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // From Android 8 on, an app in the background must start it as a foreground service.
            mContext.startService(intent);
        } else {
            mContext.startForegroundService(intent);
        }

        // Binding service
        intent = new Intent(mContext, CommunicationService.class);
        // mCommunicationService is set only in onServiceConnected, so it stays null between this
        // call and that callback, while mBindPending is set.
        mBindPending = true;
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Callers run this only after checking that mCommunicationService was set or a bind is
     * pending. unbindService throws IllegalArgumentException for a connection that is not bound.
     */
    private void stopCommunicationService() {

        // Unbinding service
        mContext.unbindService(mServiceConnection);

        // Stopping service
        Intent intent = new Intent(mContext, CommunicationService.class);
        // Unbinding alone does not end a service that was started, so a stop action is also sent
        // through startService.
        intent.putExtra(Constants.BUNDLE_SERVICE_ACTION, Constants.ACTION_STOP_SERVICE);
        mContext.startService(intent);
    }

    /******************* Service Connection **************************/

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // ServiceConnection callbacks arrive on the main thread, so the calls into the service
            // are moved onto mExecutor. They use this service even if a disconnect has cleared the
            // field meanwhile; a connection is then not made.
            CommunicationService communicationService = ((CommunicationService.CommunicationBinder) service).getService();
            // Setting the field here, on the main thread, is what makes isConnected true. Clearing
            // mBindPending ends the window in which a disconnected state still unbinds a service
            // that has not connected yet.
            mCommunicationService = communicationService;
            mBindPending = false;
            mExecutor.execute(() -> {

                // Call once to show notification
                communicationService.showServiceNotification();

                // Then call to enable connection
                if (mCommunicationService == communicationService)
                    communicationService.instantiateConnection();
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the field, so isConnected turns false and a new USB attach or BLE
            // connect request may start a service again.
            mCommunicationService = null;
        }
    };
}
