package en.ensotech.swaveapp;

import android.content.Intent;
import android.net.Uri;

import en.ensotech.swaveapp.BusEvents.FirmwareLoadingEvent;

import org.greenrobot.eventbus.EventBus;

public class WebController {

    private final String WEBSITE_URL = "http://swave.example";

    private static WebController instance;

    private WebController() {}

    public static WebController getInstance() {
        if (instance == null)
            instance = new WebController();

        return instance;
    }

    /**
     * Sends a firmware loading request to download the latest version of firmware
     * */
    public void loadLastFirmware() {
        // Not sticky, so only subscribers already registered receive the request.
        EventBus.getDefault().post(new FirmwareLoadingEvent.LoadLastFirmwareEvent());
    }

    /**
     * Sends a firmware loading request to download the testing firmware
     *
     * @param testingCode Testing code
     * */
    public void loadTestFirmware(String testingCode) {
        EventBus.getDefault().post(new FirmwareLoadingEvent.LoadTestFirmwareEvent(testingCode));
    }

    public void visitWebsite() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE_URL));
        // This flag starts the activity as a new task
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The application context is not an Activity, so startActivity from it throws unless the
        // NEW_TASK flag set above is present.
        SwaveApplication.getAppContext().startActivity(browserIntent);
    }
}
