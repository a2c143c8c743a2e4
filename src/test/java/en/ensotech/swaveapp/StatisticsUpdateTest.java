/*
 * Starts the app as if an earlier version had run, with the ServerStandIn down, and checks that
 * the update message fails, stays queued, and is delivered once the server is back. An EventBus
 * subscriber on the test counts refused statistics posts while StatisticsQueue.sendUntil keeps
 * delivery going.
 */
package en.ensotech.swaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import en.ensotech.swaveapp.BusEvents.RestRequestEvent;
import en.ensotech.swaveapp.stand.ServerStandIn;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = StatisticsUpdateTest.UpdatedApplication.class)
public class StatisticsUpdateTest {
    private static ServerStandIn sServer;
    /**
     * The event arrives on the posting thread, whichever that is, hence the atomic counter.
     */
    private final AtomicInteger mFailures = new AtomicInteger();

    /**
     * The app as started after an update: version 0.9 ran before, and its preferences persist.
     */
    public static class UpdatedApplication extends SwaveApplication {
        @Override
        public void onCreate() {
            // Committed synchronously before super.onCreate, so the application's start-up already
            // sees an update from 0.9.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("NewInstallationPreference", false)
                    .putString("AppPreviousVersionPreference", "0.9").commit();
            super.onCreate();
        }
    }

    /** The server is down for maintenance when the app starts */
    @BeforeClass
    public static void startServer() throws IOException {
        sServer = ServerStandIn.start();
        sServer.setDown(true);
    }

    /** Counts the statistics messages the server refused */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onRestErrorEvent(RestRequestEvent.RestErrorEvent event) {
        if (event.getRequestType() == RestRequestEvent.REQUEST_TYPE.POST_STATISTICS) mFailures.incrementAndGet();
    }

    @Test
    public void updateThatFailsStaysQueuedUntilTheServerIsBack() {
        // Registered before the activity starts, so the first refused post is counted.
        EventBus.getDefault().register(this);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At least one refusal must be seen while the server is down, proving the first send
        // failed.
        assertTrue(StatisticsQueue.sendUntil(() -> mFailures.get() > 0));

        sServer.setDown(false);
        assertTrue(StatisticsQueue.sendUntil(() -> !sServer.statistics().isEmpty()));
        // Exactly one row, a single platform_update: the queued message arrived once and nothing
        // else was sent.
        assertEquals(Collections.singletonList("platform_update"), StatisticsQueue.types(sServer));
        // The next start with this version sends nothing
        assertEquals(Formatter.appVersionString(activity), Repository.getInstance().getAppPrevVersion());
    }
}
