/*
 * Lets the user pick a Bluetooth LE device and returns its address to the calling activity.
 * Starting a scan first checks that an adapter exists and is on, then that fine location is
 * granted, asking through dialogs or the system prompt; the dialog callback and the permission
 * result lead back into the same chain until startBleScan hands the scan to ServiceController.
 * Found devices and the end of the scan arrive as sticky EventBus events, received only between
 * onStart and onStop. mProgressState drives the loading view and the menu items, and it, the
 * pending dialog tag and the device list are kept in the saved bundle across recreation.
 */
package en.ensotech.swaveapp;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import en.ensotech.swaveapp.Adapters.BleDevicesListAdapter;
import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Controllers.ServiceController;
import en.ensotech.swaveapp.Fragments.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, SimpleDialogFragment.ICloseDialog {
    /**
     * Milliseconds waited after asking the adapter to turn on before checking location access and
     * scanning.
     */
    private static final int BLUETOOTH_ENABLE_DELAY = 1500;
    /**
     * Bundle key for the found devices; written on every save but read back only when the restored
     * state is NO_ACTION.
     */
    private static final String BUNDLE_FOUND_DEVICES = "FoundDevices";
    /**
     * Request code that ties onRequestPermissionsResult back to this screen's location request;
     * results with other codes are ignored there.
     */
    private static final int PERMISSION_REQUEST_LOCATION_ACCESS = 100;
    private BleDevicesListAdapter mAdapter;
    /**
     * Tag of a dialog that could not be shown because the activity was not resumed; null when
     * nothing waits.
     */
    private String mDelayedDialogTag;
    private View mEmptyListView;
    private ListView mListView;
    private View mMainFormView;
    /**
     * Set in onCreate before anything reads it; besides a restored value, only NO_ACTION and
     * SCANNING_BLE_DEVICES are set in this class.
     */
    private Constants.PROGRESS_STATE mProgressState;
    private TextView mProgressStateView;
    private View mProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.title_connect));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        this.mMainFormView = findViewById(R.id.ltFoundDevices);
        this.mProgressView = findViewById(R.id.ltLoading);
        this.mProgressStateView = findViewById(R.id.tvLoading);
        this.mListView = findViewById(R.id.lvFoundDevices);
        this.mEmptyListView = findViewById(R.id.tvDevicesNotFound);
        this.mAdapter = new BleDevicesListAdapter(this);
        this.mListView.setAdapter(this.mAdapter);
        this.mListView.setOnItemClickListener(this);
        // A fresh start begins the scan chain at once; a recreated activity restores its state
        // instead and does not rescan.
        if (savedInstanceState == null) {
            setProgressState(Constants.PROGRESS_STATE.NO_ACTION);
            requestBleScan();
            return;
        }
        this.mDelayedDialogTag = savedInstanceState.getString(Constants.BUNDLE_DELAYED_DIALOG_TAG);
        // valueOf(int) maps the saved number back, e.g. a saved 4 restores SCANNING_BLE_DEVICES.
        setProgressState(Constants.PROGRESS_STATE.valueOf(savedInstanceState.getInt(Constants.BUNDLE_PROGRESS_STATE)));
        // Only an idle screen gets the saved list back; in any other state the list starts empty
        // and is filled by later events.
        if (this.mProgressState == Constants.PROGRESS_STATE.NO_ACTION) {
            ArrayList<BluetoothDevice> devices = savedInstanceState.getParcelableArrayList(BUNDLE_FOUND_DEVICES);
            this.mAdapter.addDevices(devices);
            refreshListVisibility();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(Constants.BUNDLE_PROGRESS_STATE, this.mProgressState.getInt());
        outState.putString(Constants.BUNDLE_DELAYED_DIALOG_TAG, this.mDelayedDialogTag);
        // The adapter's current devices are saved so a recreation while idle keeps the list.
        outState.putParcelableArrayList(BUNDLE_FOUND_DEVICES, this.mAdapter.getDevices());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering delivers the latest pending sticky scan events at once, so results posted
        // while the activity was stopped are still handled.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A dialog requested while the activity was not resumed is shown now
        if (this.mDelayedDialogTag != null) {
            // Posting defers the dialog until onResume has returned, when the lifecycle check in
            // showCustomDialog can see RESUMED; called directly here, the tag would only be stored
            // again.
            new Handler(Looper.getMainLooper()).post(() -> showCustomDialog(this.mDelayedDialogTag));
        }
    }

    @Override
    public void onBackPressed() {
        // The scan is stopped before leaving, also when the toolbar's up arrow is used, since its
        // listener calls this method.
        stopBleScan();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_extra_connect, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Start is offered only when idle and stop only while scanning; any other state hides
        // both. invalidateOptionsMenu in setProgressState makes this run again.
        menu.findItem(R.id.extra_start_scan).setVisible(this.mProgressState == Constants.PROGRESS_STATE.NO_ACTION);
        menu.findItem(R.id.extra_stop_scan).setVisible(this.mProgressState == Constants.PROGRESS_STATE.SCANNING_BLE_DEVICES);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.extra_start_scan) {
            requestBleScan();
        } else if (id == R.id.extra_stop_scan) {
            stopBleScan();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * First link of the scan chain: with no Bluetooth service or adapter the activity closes with
     * RESULT_CANCELED; with the adapter off it asks through the Bluetooth dialog, whose answer
     * arrives in onRequestExecuted; otherwise it goes on to location access.
     */
    private void requestBleScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null || bluetoothManager.getAdapter() == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (!bluetoothManager.getAdapter().isEnabled()) {
            showCustomDialog(Constants.TAG_BLUETOOTH_REQUEST_DIALOG);
        } else {
            requestLocationAccess();
        }
    }

    /**
     * Starts the scan when fine location is already granted. Otherwise, when the system reports
     * that no rationale should be shown, the app's own dialog comes first and its callback makes
     * the request; when a rationale is suggested, the system prompt is shown directly.
     */
    private void requestLocationAccess() {
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (permissions.isEmpty()) {
            startBleScan();
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            showCustomDialog(Constants.TAG_LOCATION_REQUEST_DIALOG);
        } else {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), PERMISSION_REQUEST_LOCATION_ACCESS);
        }
    }

    /**
     * Callback from SimpleDialogFragment with the dialog's tag and whether the user confirmed it.
     */
    @Override
    public void onRequestExecuted(String tag, boolean isOk) {
        // An unknown tag does nothing.
        switch (tag) {
            case Constants.TAG_BLUETOOTH_REQUEST_DIALOG:
                // Declining the Bluetooth dialog leaves the screen as it is, with no scan.
                if (isOk) {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    if (bluetoothManager == null) {
                        return;
                    }
                    bluetoothManager.getAdapter().enable();
                    // The loading view is shown while the adapter is switching on.
                    setProgressState(Constants.PROGRESS_STATE.SCANNING_BLE_DEVICES);
                    // Give the adapter time to switch on before scanning
                    new Handler(Looper.getMainLooper()).postDelayed(() -> requestLocationAccess(), BLUETOOTH_ENABLE_DELAY);
                }
                break;
            // For the location dialog the permission is requested whatever isOk is.
            case Constants.TAG_LOCATION_REQUEST_DIALOG:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION_ACCESS);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_LOCATION_ACCESS) {
            // ACCESS_FINE_LOCATION is seeded with PERMISSION_DENIED so the lookup below never
            // unboxes null. The loop overwrites it with the real result when one is present.
            Map<String, Integer> perms = new HashMap<>();
            perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
            for (int i = 0; i < permissions.length; i++) {
                perms.put(permissions[i], grantResults[i]);
            }
            if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startBleScan();
            } else {
                // Turning Bluetooth on shows the scanning state before this; no scan follows
                setProgressState(Constants.PROGRESS_STATE.NO_ACTION);
                showCustomDialog(Constants.TAG_NO_LOCATION_ACCESS_DIALOG);
            }
        }
    }

    /**
     * Reached only once Bluetooth is on and fine location is granted.
     */
    private void startBleScan() {
        setProgressState(Constants.PROGRESS_STATE.SCANNING_BLE_DEVICES);
        // Clearing before the scan starts keeps devices from earlier scans out of the new list.
        // The sticky events of a scan left on an earlier visit would be replayed as this scan's.
        EventBus.getDefault().removeStickyEvent(StateChangedEvent.BleScanFinishedEvent.class);
        EventBus.getDefault().removeStickyEvent(StateChangedEvent.BleDeviceDiscoveredEvent.class);
        this.mAdapter.clearList();
        ServiceController.getInstance().startBleScan();
    }

    /**
     * Only forwards to ServiceController; the progress state is left for the bus events to change.
     */
    private void stopBleScan() {
        ServiceController.getInstance().stopBleScan();
    }

    /**
     * Thanks to sticky delivery, an event posted while stopped is handled on the next onStart.
     * contains keeps a device reported twice from being listed twice, and each new device already
     * switches to NO_ACTION, hiding the loading view while the scan may still run. The event is
     * removed so it is not replayed on the next registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onBleDeviceDiscoveredEvent(StateChangedEvent.BleDeviceDiscoveredEvent event) {
        BluetoothDevice device = event.getDevice();
        if (!this.mAdapter.getDevices().contains(device)) {
            this.mAdapter.addDevice(device);
            refreshListVisibility();
            setProgressState(Constants.PROGRESS_STATE.NO_ACTION);
        }
        EventBus.getDefault().removeStickyEvent(StateChangedEvent.BleDeviceDiscoveredEvent.class);
    }

    /**
     * Ends the scanning state, showing either the list or the empty text depending on what was
     * found.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onBleScanFinishedEvent(StateChangedEvent.BleScanFinishedEvent event) {
        refreshListVisibility();
        setProgressState(Constants.PROGRESS_STATE.NO_ACTION);
        EventBus.getDefault().removeStickyEvent(StateChangedEvent.BleScanFinishedEvent.class);
    }

    /**
     * Stops the scan, then returns the tapped device's address under BUNDLE_CONNECTOR_DATA with
     * RESULT_OK.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        stopBleScan();
        BluetoothDevice device = (BluetoothDevice) this.mAdapter.getItem(position);
        Intent replyIntent = new Intent();
        replyIntent.putExtra(Constants.BUNDLE_CONNECTOR_DATA, device.getAddress());
        setResult(RESULT_OK, replyIntent);
        finish();
    }

    /**
     * Every state change goes through here so the text, the loading view and the menu stay in step
     * with mProgressState.
     */
    private void setProgressState(Constants.PROGRESS_STATE progress) {
        this.mProgressStateView.setText(Formatter.progressStateString(this, progress));
        this.mProgressState = progress;
        refreshProgressVisibility();
        invalidateOptionsMenu();
    }

    private void refreshListVisibility() {
        final boolean hasItems = this.mAdapter.getCount() > 0;
        final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Cross-fade between list and empty text. Visibility switches to GONE or VISIBLE
        // only when the fade ends, so the fade stays visible. hasItems is fixed at call time.
        this.mEmptyListView.animate().setDuration(duration).alpha(hasItems ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ConnectActivity.this.mEmptyListView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
            }
        });
        this.mListView.animate().setDuration(duration).alpha(hasItems ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ConnectActivity.this.mListView.setVisibility(hasItems ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Same cross-fade as refreshListVisibility, between the device form and the loading view; any
     * state other than NO_ACTION counts as progress.
     */
    private void refreshProgressVisibility() {
        final boolean hasProgress = this.mProgressState != Constants.PROGRESS_STATE.NO_ACTION;
        final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.mMainFormView.animate().setDuration(duration).alpha(hasProgress ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ConnectActivity.this.mMainFormView.setVisibility(hasProgress ? View.GONE : View.VISIBLE);
            }
        });
        this.mProgressView.animate().setDuration(duration).alpha(hasProgress ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ConnectActivity.this.mProgressView.setVisibility(hasProgress ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void showCustomDialog(String tag) {
        // Dialogs can only be shown while resumed; otherwise remember the tag for onResume
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            this.mDelayedDialogTag = tag;
            return;
        }
        this.mDelayedDialogTag = null;
        // Only the three tags listed here show a dialog; any other tag is dropped, with
        // mDelayedDialogTag already cleared.
        switch (tag) {
            case Constants.TAG_BLUETOOTH_REQUEST_DIALOG:
            case Constants.TAG_LOCATION_REQUEST_DIALOG:
            case Constants.TAG_NO_LOCATION_ACCESS_DIALOG:
                new SimpleDialogFragment().show(getSupportFragmentManager(), tag);
                break;
        }
    }
}
