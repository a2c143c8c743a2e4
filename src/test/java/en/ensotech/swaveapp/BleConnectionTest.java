package en.ensotech.swaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.Fragments.BlePinDialogFragment;
import en.ensotech.swaveapp.stand.BleControllerLink;
import en.ensotech.swaveapp.stand.ControllerStandIn;
import en.ensotech.swaveapp.stand.ShadowPhoneFeatures;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The user scans, picks the controller, gives a wrong PIN, then the right one, and later
 * disconnects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class})
public class BleConnectionTest {

    @Test
    public void scanListsControllerChoosingItPairsWithPinAndConnectsDisconnectResetsData() {
        ControllerStandIn controller = new ControllerStandIn();
        ControllerData.SettingsRegion settings = controller.getSettings();
        settings.Punch1 = 42f;
        settings.PowerMode = ControllerData.POWER_MODE.ALWAYS_ON;
        controller.setSettings(settings);
        // A device outside the controllers' address ranges advertises first and is not listed
        BleControllerLink.attach(new ControllerStandIn(), "00:11:22:33:44:55", BleControllerLink.PIN);
        // The checks below read this link's address and PIN back through getAddress and getPin.
        BleControllerLink link = BleControllerLink.attach(controller);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EscCommunicator esc = EscCommunicator.getInstance();
        // The scan is started only once the BLE service reports ready.
        assertTrue(ShadowServiceHost.idleUntil(() -> esc.getBleState() == StateChangedEvent.BLE_STATE.BLE_SERVICE_READY, 20000));

        // The scan lists the controller; a wrong PIN that the user asks to remember is refused
        choose(main, link);
        givePin(main, "111111", true);
        // A refused PIN ends this way: the link got the wrong PIN, the dialog closed, and the
        // communicator reports the device disconnected.
        assertTrue(ShadowServiceHost.idleUntil(() -> "111111".equals(link.getPinReceived()) && pinDialog(main) == null
                && esc.getBleState() == StateChangedEvent.BLE_STATE.BLE_DEVICE_DISCONNECTED, 20000));

        // Choosing it again with the right PIN, not remembered, connects and stores no PIN for it
        choose(main, link);
        givePin(main, link.getPin(), false);
        // ALWAYS_ON arriving shows that the settings read has finished, so the checks below see
        // polled data.
        assertTrue(ShadowServiceHost.idleUntil(() -> esc.getEscSettingsData().PowerMode == ControllerData.POWER_MODE.ALWAYS_ON, 20000));
        assertEquals(link.getPin(), link.getPinReceived());
        // With remember unchecked, the repository holds no PIN for this address.
        assertNull(Repository.getInstance().getBlePin(link.getAddress()));

        // The polled INIT data and settings reach EscCommunicator
        ControllerData.InitRegion init = esc.getEscInitData();
        assertEquals(controller.getDeviceType(), init.DeviceType);
        assertEquals(controller.getBootloaderVersion(), init.BootloaderVersion);
        assertEquals(controller.getFirmwareVersion(), init.FirmwareVersion);
        assertEquals(42f, esc.getEscSettingsData().Punch1, 0.001f);
        assertEquals(settings.MotorPwmFrequency, esc.getEscSettingsData().MotorPwmFrequency);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification stands for the live connection, and the disconnect check below
        // expects it to be gone.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue(ShadowServiceHost.idleUntil(() -> menu(main).findItem(R.id.extra_disconnect).isVisible(), 20000));

        // Another nearby device asking to pair is left to the system's pairing dialog
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // A one-element array lets the receiver set a flag that the lambda below can read.
        boolean[] systemDialog = {false};
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // This receiver stands in for the system's pairing dialog; in an ordered broadcast, a
        // receiver that aborts keeps the request from later receivers.
        filter.setPriority(0);
        main.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                systemDialog[0] = true;
            }
        }, filter);
        main.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, other)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION), null);
        assertTrue(ShadowServiceHost.idleUntil(() -> systemDialog[0], 20000));
        // The app set no pairing confirmation on the other device, so it neither accepted nor
        // refused that pairing itself.
        assertNull(shadowOf(other).getPairingConfirmation());

        // Disconnecting closes the link, removes the notification and resets the data
        shadowOf(main).clickMenuItem(R.id.extra_disconnect);
        // Disconnecting is complete once the connect item is back, no notification remains, the
        // device type is UNDEFINED, and Punch1 is zero in both the read settings and the current
        // ones.
        assertTrue(ShadowServiceHost.idleUntil(() -> menu(main).findItem(R.id.extra_connect).isVisible()
                && shadowOf(notifications).getAllNotifications().isEmpty()
                && esc.getEscInitData().DeviceType == ControllerData.DEVICE_TYPE.UNDEFINED
                && esc.getEscSettingsData().Punch1 == 0f && esc.getCurrentSettings().Punch1 == 0f, 20000));
        assertFalse(link.isConnected());
    }

    private static void choose(MainActivity main, BleControllerLink link) {
        shadowOf(main).clickMenuItem(R.id.extra_connect);
        // Robolectric records the activity start instead of running it, so the scan screen is
        // built from the recorded intent and its result is later handed back to MainActivity by
        // hand.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, request).setup().get();
        ListView list = connect.findViewById(R.id.lvFoundDevices);
        // There must be exactly one row, because the device outside the controllers' address
        // ranges must not be listed.
        assertTrue(ShadowServiceHost.idleUntil(() -> list.getCount() == 1, 20000));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(BleControllerLink.NAME, text(row, R.id.tvDeviceNameView));
        assertEquals(link.getAddress(), text(row, R.id.tvDeviceAddressView));
        shadowOf(list).performItemClick(0);
        // Delivers ConnectActivity's result code and data to MainActivity as if the scan screen
        // had finished.
        shadowOf(main).receiveResult(request, shadowOf(connect).getResultCode(), shadowOf(connect).getResultIntent());
    }

    /** The controller asks for its PIN and the user gives it */
    private static void givePin(MainActivity main, String pin, boolean remember) {
        // Waits for the controller's PIN request to bring up the dialog before filling it in.
        assertTrue(ShadowServiceHost.idleUntil(() -> pinDialog(main) != null, 20000));
        Dialog dialog = pinDialog(main).getDialog();
        ((EditText) dialog.findViewById(R.id.etBlePin)).setText(pin);
        ((CheckBox) dialog.findViewById(R.id.cbRememberBlePin)).setChecked(remember);
        dialog.findViewById(R.id.btnApply).performClick();
    }

    private static DialogFragment pinDialog(MainActivity main) {
        // Returns null while the PIN dialog is not shown, which the waits above rely on.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(BlePinDialogFragment.TAG_BLE_PIN_DIALOG);
    }

    private static Menu menu(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
