/*
 * Checks that statistics for a first start, a controller connect and a disconnect reach a
 * ServerStandIn. StatisticsQueue.sendUntil keeps posting delivery events instead of waiting for
 * the timer, and types lists the message types the server received.
 */
package en.ensotech.swaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;

import en.ensotech.swaveapp.Controllers.ServiceController;
import en.ensotech.swaveapp.stand.BleControllerLink;
import en.ensotech.swaveapp.stand.ControllerStandIn;
import en.ensotech.swaveapp.stand.ServerStandIn;
import en.ensotech.swaveapp.stand.ShadowPhoneFeatures;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class})
public class StatisticsTest {
    private static ServerStandIn sServer;

    @BeforeClass
    public static void startServer() throws IOException {
        sServer = ServerStandIn.start();
    }

    @Test
    public void firstStartConnectAndDisconnectReachTheServer() {
        BleControllerLink link = BleControllerLink.attach(new ControllerStandIn()).bonded();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        ServiceController.getInstance().connectToBleDevice(link.getAddress());
        // Waits for device_start and for Disconnect to be offered, so the disconnect below acts on
        // a live session.
        assertTrue(StatisticsQueue.sendUntil(() -> StatisticsQueue.types(sServer).contains("device_start")
                && toolbar.getMenu().findItem(R.id.extra_disconnect).isVisible()));
        toolbar.getMenu().performIdentifierAction(R.id.extra_disconnect, 0);
        assertTrue(StatisticsQueue.sendUntil(() -> StatisticsQueue.types(sServer).contains("device_stop")));

        // Each message once, all from this install; the controller's under the catalogue's device id
        List<String> types = StatisticsQueue.types(sServer);
        // Sorting removes arrival order from the check; equality with the four-element list also
        // proves each type arrived exactly once.
        Collections.sort(types);
        assertEquals(Arrays.asList("device_add", "device_start", "device_stop", "platform_install"), types);
        // The install id is taken from the first row and must be non-empty; every row has to carry
        // that same id.
        String installId = sServer.statistics().get(0).get("iid").getAsString();
        assertFalse(installId.isEmpty());
        for (JsonObject row : sServer.statistics()) {
            assertEquals(installId, row.get("iid").getAsString());
            // Rows whose type starts with "platform" are exempt from the device id check.
            if (!row.get("type").getAsString().startsWith("platform"))
                assertEquals("device-stide", row.get("device_id").getAsString());
        }
    }
}
