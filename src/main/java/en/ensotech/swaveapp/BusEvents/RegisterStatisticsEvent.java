/*
 * Wraps one StatisticsData object and hands it back unchanged through getMessage; the reference
 * may be null.
 */
package en.ensotech.swaveapp.BusEvents;

import en.ensotech.swaveapp.RestApi.Outgoing.StatisticsData;

public class RegisterStatisticsEvent {
    private StatisticsData mMessage;

    public RegisterStatisticsEvent(StatisticsData data) {
        mMessage = data;
    }

    public StatisticsData getMessage() {
        return mMessage;
    }
}
