package en.ensotech.swaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.Managers.PreferencesManager;
import en.ensotech.swaveapp.stand.ControllerStandIn;
import en.ensotech.swaveapp.stand.ShadowPhoneFeatures;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The log page reads the controller's LOG region and lists its valid records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class})
public class ControllerLogTest {

    @Test
    public void validRecordsShowWithValuesAndStatus() {
        ControllerStandIn controller = new ControllerStandIn();
        // Slot 1 stays erased: it has no record signature
        controller.setLogRecord(0, record(6.8f, 71.3f, 95, 45000, 0x70));
        controller.setLogRecord(2, record(5.9f, 88f, 60, 30500, 0x77));
        LogScreen screen = LogScreen.connect(controller);
        // As the units row of the Additional page sets it, after the log page was made
        Repository.getInstance().setTemperatureUnits(PreferencesManager.TEMPERATURE_UNITS.FAHRENHEIT);
        ListView list = screen.main.findViewById(R.id.lvLogRecords);

        screen.openLog();
        // A percentage in the loading text shows that the log is being read in steps.
        assertTrue(ShadowServiceHost.idleUntil(() -> screen.text(R.id.tvLoading).matches("Loading log… \\d+%"), 30000));
        assertTrue(ShadowServiceHost.idleUntil(() -> list.getChildCount() == 2 && screen.isIdle(), 40000));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Temp., °F", screen.text(R.id.tvLogHeaderTemperature));
        View first = list.getChildAt(0);
        assertEquals("6.8", text(first, R.id.tvRecordVoltage));
        // 71.3 °C times 1.8 plus 32 is 160.34, shown with one decimal as 160.3.
        assertEquals("160.3", text(first, R.id.tvRecordTemperature));
        assertEquals("95", text(first, R.id.tvRecordThrottle));
        assertEquals("45000", text(first, R.id.tvRecordMotorRpm));
        assertEquals("OK", text(first, R.id.tvRecordStatus));
        // The second row is the record from slot 2, whose error code yields two errors joined by a
        // comma.
        assertEquals("voltage error, temperature error", text(list.getChildAt(1), R.id.tvRecordStatus));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // Builds a record from the values the rows show: minimum voltage, maximum temperature in
    // Celsius, throttle, motor RPM and error code.
    static ControllerData.LogRecord record(float volts, float degrees, int throttle, long rpm, int errorCode) {
        ControllerData.LogRecord record = new ControllerData.LogRecord();
        record.MinVoltage = volts;
        record.MaxTemperature = degrees;
        record.MaxThrottle = throttle;
        record.MaxMotorRPM = rpm;
        record.ErrorCode = errorCode;
        return record;
    }
}
