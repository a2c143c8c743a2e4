/*
 * Checks that the additional settings page changes the BLE connection mode and the temperature
 * units, and that connecting then uses them. The link is left unbonded with its PIN saved and the
 * mode preset to REGULAR. The test picks SMART and Fahrenheit in the rows and connects. It expects
 * the controller to receive the saved PIN and the temperatures on the state panel and the
 * protection page to show in °F.
 */
package en.ensotech.swaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import en.ensotech.swaveapp.Controllers.ServiceController;
import en.ensotech.swaveapp.Managers.PreferencesManager;
import en.ensotech.swaveapp.stand.BleControllerLink;
import en.ensotech.swaveapp.stand.ControllerStandIn;
import en.ensotech.swaveapp.stand.ShadowPhoneFeatures;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The preference rows change the BLE connection mode and the temperature units, and the
 * Bluetooth connector and the temperature displays use them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class})
public class PreferencesTest {

    @Test
    public void preferenceRowsChangeWhatConnectorAndTemperatureDisplaysUse() {
        ControllerStandIn controller = new ControllerStandIn();
        // Not bonded: the controller asks for its PIN, which the phone has saved
        BleControllerLink link = BleControllerLink.attach(controller);
        // The PIN is saved under the link's address, where the connector must find it when the
        // controller asks.
        Repository.getInstance().setBlePin(link.getAddress(), link.getPin());
        // A known starting mode, so the first row check and the switch to SMART both mean
        // something.
        Repository.getInstance().setBleConnectionMode(PreferencesManager.BLE_CONNECTION_MODE.REGULAR);
        SettingsScreen screen = new SettingsScreen();
        MainActivity main = screen.main;

        screen.showPage(R.id.drawer_item_settings_additional);
        assertEquals(Formatter.bleConnectionModeString(main, PreferencesManager.BLE_CONNECTION_MODE.REGULAR),
                screen.value(R.id.frBleConnectionMode));
        // choose is given the enum's int value.
        screen.choose(R.id.frBleConnectionMode, PreferencesManager.BLE_CONNECTION_MODE.SMART.getInt());
        screen.choose(R.id.frTemperatureUnits, PreferencesManager.TEMPERATURE_UNITS.FAHRENHEIT.getInt());
        assertEquals(PreferencesManager.BLE_CONNECTION_MODE.SMART, Repository.getInstance().getBleConnectionMode());
        assertEquals(PreferencesManager.TEMPERATURE_UNITS.FAHRENHEIT, Repository.getInstance().getTemperatureUnits());
        assertEquals("\u00B0F", screen.value(R.id.frTemperatureUnits));

        // In the smart mode the connector answers the PIN request with the saved PIN
        ServiceController.getInstance().connectToBleDevice(link.getAddress());
        // 97.7 °F is 36.5 °C converted: 36.5 × 9/5 + 32 = 97.7.
        assertTrue(ShadowServiceHost.idleUntil(() -> SettingsScreen.text(main.findViewById(R.id.frTemperature),
                R.id.tvSimpleValue).equals("97.7"), 30000));
        // The PIN the controller received must equal the one saved on the phone.
        assertEquals(link.getPin(), link.getPinReceived());
        assertEquals("\u00B0F", SettingsScreen.text(main.findViewById(R.id.frTemperature), R.id.tvSimpleUnits));
        screen.showPage(R.id.drawer_item_settings_protection);
        // 194 °F is 90 °C converted: 90 × 9/5 + 32 = 194.
        assertTrue(ShadowServiceHost.idleUntil(() -> screen.value(R.id.frProtectionMaxTemperature).equals("194"), 30000));
        assertEquals("\u00B0F", SettingsScreen.text(main.findViewById(R.id.frProtectionMaxTemperature), R.id.tvCustomUnits));
    }
}
