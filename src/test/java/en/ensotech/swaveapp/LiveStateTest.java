/*
 * Checks that the state panel mirrors the controller's status and clears on disconnect. The test
 * connects over a bonded link and waits for the device type. It then sets voltage, temperature,
 * throttle, RPM and an error code and waits until the panel shows them, alert icon colours
 * included. It switches the temperature units to Fahrenheit and checks the converted value, then
 * disconnects from the menu and waits for the cleared values. Helpers read text by id, inside a
 * container where needed, and map an alert icon's colour filter back to a colour resource.
 */
package en.ensotech.swaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import en.ensotech.swaveapp.Controllers.ServiceController;
import en.ensotech.swaveapp.Managers.PreferencesManager;
import en.ensotech.swaveapp.stand.BleControllerLink;
import en.ensotech.swaveapp.stand.ControllerStandIn;
import en.ensotech.swaveapp.stand.ShadowPhoneFeatures;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The state panel shows what the controller reports in its status region.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class})
public class LiveStateTest {
    private MainActivity mMain;

    @Test
    public void statusShowsOnScreenAndDisconnectClearsIt() {
        ControllerStandIn controller = new ControllerStandIn();
        BleControllerLink link = BleControllerLink.attach(controller).bonded();
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController.getInstance().connectToBleDevice(link.getAddress());
        // The device type appears once the init data has been read; the connector name and
        // versions are checked after it.
        assertTrue(ShadowServiceHost.idleUntil(() -> text(R.id.tvDeviceTypeView).equals("Swave W2"), 30000));
        assertEquals(BleControllerLink.NAME, text(R.id.tvConnectorNameView));
        // 14 and 24 are the bootloader and firmware versions ControllerStandIn reports by default.
        assertEquals("14", text(R.id.tvBootloaderVersionView));
        assertEquals("24", text(R.id.tvFirmwareVersionView));

        // Cutoff bit, sensors present and working, receiver on
        controller.setStatus(11.1f, 48.2f, 42.5f, 23456);
        // The bits combine to 0x78; the assertions below expect the cutoff alert in the danger
        // colour, protection in the neutral secondary colour and the hall sensors in accent.
        controller.setErrorCode(0x08 | 0x10 | 0x20 | 0x40);
        // Waits on voltage, RPM and the cutoff colour together; the other fields are then checked
        // only once.
        assertTrue(ShadowServiceHost.idleUntil(() -> text(R.id.frVoltage, R.id.tvSimpleValue).equals("11.1")
                && text(R.id.frMotorRpm, R.id.tvArcValue).equals("23456") && alertColor(R.id.frCutoff) == R.color.colorDanger, 30000));
        assertEquals("48.2", text(R.id.frTemperature, R.id.tvSimpleValue));
        assertEquals("°C", text(R.id.frTemperature, R.id.tvSimpleUnits));
        assertEquals("42.5", text(R.id.frThrottle, R.id.tvArcValue));
        assertEquals(R.color.colorTextSecondaryDark, alertColor(R.id.frProtection));
        assertEquals(R.color.colorAccent, alertColor(R.id.frHallSensors));

        // The units preference applies from the next status read on
        Repository.getInstance().setTemperatureUnits(PreferencesManager.TEMPERATURE_UNITS.FAHRENHEIT);
        assertTrue(ShadowServiceHost.idleUntil(() -> text(R.id.frTemperature, R.id.tvSimpleUnits).equals("°F"), 30000));
        // 48.2 °C is 48.2 × 9/5 + 32 = 118.76 °F, shown to one decimal as 118.8.
        assertEquals("118.8", text(R.id.frTemperature, R.id.tvSimpleValue));

        shadowOf(mMain).clickMenuItem(R.id.extra_disconnect);
        // Nothing repaints the panel after the disconnect, so the values must be cleared by then
        assertTrue(ShadowServiceHost.idleUntil(() -> text(R.id.tvDeviceTypeView)
                .equals(mMain.getString(R.string.format_device_type_undefined))
                && text(R.id.frVoltage, R.id.tvSimpleValue).equals("0.0") && text(R.id.frMotorRpm, R.id.tvArcValue).equals("0")
                && alertColor(R.id.frCutoff) == R.color.colorTextSecondaryDark, 30000));
        assertEquals(mMain.getString(R.string.data_undefined), text(R.id.tvConnectorNameView));
    }

    private String text(int id) {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }

    // The id is looked up inside the container because rows reuse the same child ids, such as
    // tvSimpleValue.
    private String text(int containerId, int id) {
        return ((TextView) mMain.findViewById(containerId).findViewById(id)).getText().toString();
    }

    // Returns the colour resource whose SRC_ATOP filter equals the icon's filter, relying on
    // PorterDuffColorFilter equality comparing colour and mode.
    private int alertColor(int containerId) {
        ImageView icon = mMain.findViewById(containerId).findViewById(R.id.ivAlertIcon);
        // Tried in this order; the first equal filter wins.
        for (int color : new int[]{R.color.colorDanger, R.color.colorAccent, R.color.colorTextSecondaryDark}) {
            if (new PorterDuffColorFilter(ContextCompat.getColor(mMain, color), PorterDuff.Mode.SRC_ATOP)
                    .equals(icon.getColorFilter())) return color;
        }
        // 0 is never a resource id, so an unexpected tint fails every colour assertion.
        return 0;
    }
}
