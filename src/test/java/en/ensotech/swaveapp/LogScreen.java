package en.ensotech.swaveapp;

import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import en.ensotech.swaveapp.Controllers.ServiceController;
import en.ensotech.swaveapp.stand.BleControllerLink;
import en.ensotech.swaveapp.stand.ControllerStandIn;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import org.robolectric.Robolectric;

/**
 * The main screen connected to the controller stand-in over BLE, for the log tests.
 */
class LogScreen {
    final MainActivity main;

    private LogScreen(MainActivity main) {
        this.main = main;
    }

    /** Starts the app, connects, and waits until the settings are read and nothing is in progress. */
    static LogScreen connect(ControllerStandIn controller) {
        BleControllerLink link = BleControllerLink.attach(controller).bonded();
        LogScreen screen = new LogScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
        ServiceController.getInstance().connectToBleDevice(link.getAddress());
        assertTrue(ShadowServiceHost.idleUntil(() -> screen.isIdle()
                && EscCommunicator.getInstance().getEscSettingsData().MaxForward == 100f, 30000));
        return screen;
    }

    void openLog() {
        ((NavigationView) main.findViewById(R.id.nvDrawer)).getMenu().performIdentifierAction(R.id.drawer_item_log, 0);
    }

    /** Connected, with nothing in progress: the menu offers "Read log". */
    boolean isIdle() {
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        return menu.findItem(R.id.extra_load_log).isVisible();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
