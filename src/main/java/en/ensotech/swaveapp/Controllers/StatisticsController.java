/*
 * Reports usage statistics by posting RegisterStatisticsEvent objects, each carrying a
 * StatisticsData whose type is one of the fixed strings below. checkSystemProperties compares the
 * running app version with the one Repository stored to choose between an install and an update
 * report, and checkDeviceProperties sends a one-time device-add report driven by a Repository
 * flag. Start, stop and firmware reports are posted on every call, with no deduplication.
 */
package en.ensotech.swaveapp.Controllers;

import en.ensotech.swaveapp.BusEvents.RegisterStatisticsEvent;
import en.ensotech.swaveapp.Formatter;
import en.ensotech.swaveapp.Repository;
import en.ensotech.swaveapp.RestApi.Outgoing.StatisticsData;
import en.ensotech.swaveapp.SwaveApplication;

import org.greenrobot.eventbus.EventBus;

public class StatisticsController {

    /**
     * These strings are the only type values this class puts into StatisticsData.
     */
    private static final String STATISTICS_TYPE_PLATFORM_INSTALL = "platform_install";
    private static final String STATISTICS_TYPE_PLATFORM_UPDATE = "platform_update";
    private static final String STATISTICS_TYPE_DEVICE_ADD = "device_add";
    private static final String STATISTICS_TYPE_DEVICE_START = "device_start";
    private static final String STATISTICS_TYPE_DEVICE_STOP = "device_stop";
    private static final String STATISTICS_TYPE_DEVICE_FIRMWARE = "device_firmware";


    private static StatisticsController instance;
    /**
     * Set after the first completed check so later calls in the same process return at once; it is
     * not persisted, so a new process checks again against Repository.
     */
    private boolean mOsChecked;

    public static StatisticsController getInstance() {
        if (instance == null)
            instance = new StatisticsController();
        return instance;
    }

    private StatisticsController() {
    }

    public void checkSystemProperties() {
        if (mOsChecked) return;
        String version = Formatter.appVersionString(SwaveApplication.getAppContext());
        // Example: on first launch isNewInstall is true, so an install report is sent and the
        // current version stored, and a later launch with the same version sends nothing; after an
        // upgrade from a stored "1.0" to "1.1", the else branch sends an update report and stores
        // "1.1".
        if (Repository.getInstance().isNewInstall()) {
            sendPlatformInstallMessage();
            Repository.getInstance().setNewInstall(false);
            Repository.getInstance().setAppPrevVersion(version);
        } else if (!version.equals(Repository.getInstance().getAppPrevVersion())) {
            sendPlatformUpdateMessage();
            Repository.getInstance().setAppPrevVersion(version);
        }
        mOsChecked = true;
    }

    public void checkDeviceProperties(String id) {
        // The flag is cleared right after the report is posted, so only the first device checked
        // while it is set gets an add report.
        if (Repository.getInstance().isAddDeviceNeed()) {
            sendDeviceAddMessage(id);
            Repository.getInstance().setAddDeviceNeed(false);
        }
    }

    private void sendPlatformInstallMessage() {
        StatisticsData data = new StatisticsData();
        data.setType(STATISTICS_TYPE_PLATFORM_INSTALL);
        EventBus.getDefault().post(new RegisterStatisticsEvent(data));
    }

    private void sendPlatformUpdateMessage() {
        StatisticsData data = new StatisticsData();
        data.setType(STATISTICS_TYPE_PLATFORM_UPDATE);
        EventBus.getDefault().post(new RegisterStatisticsEvent(data));
    }

    private void sendDeviceAddMessage(String id) {
        StatisticsData data = new StatisticsData();
        data.setType(STATISTICS_TYPE_DEVICE_ADD);
        data.setDeviceId(id);
        EventBus.getDefault().post(new RegisterStatisticsEvent(data));
    }

    public void sendDeviceStartMessage(String id) {
        StatisticsData data = new StatisticsData();
        data.setType(STATISTICS_TYPE_DEVICE_START);
        data.setDeviceId(id);
        EventBus.getDefault().post(new RegisterStatisticsEvent(data));
    }

    public void sendDeviceStopMessage(String id) {
        StatisticsData data = new StatisticsData();
        data.setType(STATISTICS_TYPE_DEVICE_STOP);
        data.setDeviceId(id);
        EventBus.getDefault().post(new RegisterStatisticsEvent(data));
    }

    public void sendFirmwareUpdateMessage(String deviceId, String firmwareId, String firmwareSn) {
        StatisticsData data = new StatisticsData();
        data.setType(STATISTICS_TYPE_DEVICE_FIRMWARE);
        data.setDeviceId(deviceId);
        data.setFirmwareId(firmwareId);
        data.setFirmwareSn(firmwareSn);
        EventBus.getDefault().post(new RegisterStatisticsEvent(data));
    }

}
