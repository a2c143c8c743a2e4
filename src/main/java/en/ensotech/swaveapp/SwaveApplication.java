package en.ensotech.swaveapp;

import android.app.Application;
import android.content.Context;

import en.ensotech.swaveapp.Controllers.StatisticsController;
import en.ensotech.swaveapp.Managers.StatisticsManager;

/**
 * Keeps the application context for the classes that have none of their own, and creates at start
 * the EventBus subscribers that nothing else creates: the communicator with its managers, the
 * repository with its REST manager, and the statistics queue. Each of them registers itself once,
 * in its constructor.
 */
public class SwaveApplication extends Application {
    private static Context sContext;

    public static Context getAppContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        EscCommunicator.getInstance();
        Repository.getInstance();
        new StatisticsManager();
        StatisticsController.getInstance().checkSystemProperties();
    }
}
