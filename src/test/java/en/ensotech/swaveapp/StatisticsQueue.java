package en.ensotech.swaveapp;

import en.ensotech.swaveapp.BusEvents.RestRequestEvent;
import en.ensotech.swaveapp.stand.ServerStandIn;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The statistics tests' clock. StatisticsManager sends its queue at timer ticks a minute apart, and
 * after each delivered message at once; so instead of waiting for a tick, this reports a delivery
 * (the REST manager's success event) every 200 ms, and the next queued message goes out.
 */
final class StatisticsQueue {

    private StatisticsQueue() {
    }

    static boolean sendUntil(BooleanSupplier condition) {
        long[] next = {0};
        return ShadowServiceHost.idleUntil(() -> {
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= next[0]) {
                next[0] = System.currentTimeMillis() + 200;
                EventBus.getDefault().post(new RestRequestEvent.RestSuccessEvent(
                        RestRequestEvent.REQUEST_TYPE.POST_STATISTICS));
            }
            return false;
        }, 60000);
    }

    /** The types of the rows the server received, oldest first */
    static List<String> types(ServerStandIn server) {
        List<String> types = new ArrayList<>();
        for (JsonObject row : server.statistics()) types.add(row.get("type").getAsString());
        return types;
    }
}
