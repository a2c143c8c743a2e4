/*
 * Connects a controller set to SWAVE_E that has a log record stored, opens the log page and checks
 * that it stays empty. The test waits for the sticky LogDataUpdatedEvent, so the log read has
 * finished. It then waits for the idle menu, the empty text shown and the log layout gone, and
 * expects the list adapter to hold no rows.
 */
package en.ensotech.swaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import en.ensotech.swaveapp.BusEvents.ControllerDataUpdatingEvent;
import en.ensotech.swaveapp.Communication.ControllerData;
import en.ensotech.swaveapp.stand.ControllerStandIn;
import en.ensotech.swaveapp.stand.ShadowPhoneFeatures;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A Swave E keeps no log, so its log page shows the empty text whatever its LOG region holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class})
public class NoLogDeviceTest {

    @Test
    public void deviceWithoutLogShowsEmptyText() {
        ControllerStandIn controller = new ControllerStandIn();
        controller.setDeviceType(ControllerData.DEVICE_TYPE.SWAVE_E);
        // A record is stored so that an empty page cannot be explained by an empty LOG region.
        controller.setLogRecord(0, ControllerLogTest.record(6.8f, 71.3f, 95, 45000, 0x70));
        LogScreen screen = LogScreen.connect(controller);

        screen.openLog();
        // The event is sticky, so it is found even when it was posted before this check ran.
        assertTrue(ShadowServiceHost.idleUntil(() -> EventBus.getDefault()
                .getStickyEvent(ControllerDataUpdatingEvent.LogDataUpdatedEvent.class) != null, 30000));
        // isIdle means the load-log item is visible again, so nothing is still in progress.
        assertTrue(ShadowServiceHost.idleUntil(() -> screen.isIdle()
                && screen.main.findViewById(R.id.tvEmptyLog).getVisibility() == View.VISIBLE
                && screen.main.findViewById(R.id.ltLogData).getVisibility() == View.GONE, 30000));
        assertEquals(0, ((ListView) screen.main.findViewById(R.id.lvLogRecords)).getAdapter().getCount());
    }
}
