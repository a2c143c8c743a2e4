package en.ensotech.swaveapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;

import en.ensotech.swaveapp.BusEvents.StateChangedEvent;
import en.ensotech.swaveapp.Fragments.BlePinDialogFragment;
import en.ensotech.swaveapp.stand.BleControllerLink;
import en.ensotech.swaveapp.stand.ControllerStandIn;
import en.ensotech.swaveapp.stand.ServerStandIn;
import en.ensotech.swaveapp.stand.ShadowPhoneFeatures;
import en.ensotech.swaveapp.stand.ShadowServiceHost;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command of the README (not a test): starts the stand-in of the maker's server and
 * points the app at it, then starts the app in Robolectric, its host here, the way Android does
 * (the application, then the launcher activity), and prints what the main screen shows. The
 * controller stand-in advertises over Bluetooth LE: Connect's scan lists it, and the command
 * chooses it, gives its PIN and prints the main screen again once it is connected. Run with:
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class, ShadowPhoneFeatures.class})
public class StartApp {

    @BeforeClass
    public static void startServer() throws IOException {
        ServerStandIn.start();
    }

    @Test
    public void start() {
        BleControllerLink link = BleControllerLink.attach(new ControllerStandIn());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        printMainScreen(activity, "Main screen");
        connect(activity, link);
    }

    private static void printMainScreen(MainActivity activity, String title) {
        StringBuilder screen = new StringBuilder("\n=== " + title + " ===\n");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        screen.append("Toolbar: ").append(toolbar.getTitle()).append('\n');
        screen.append("Menu:");
        appendItems(screen, toolbar.getMenu());
        screen.append("Drawer:");
        appendItems(screen, ((NavigationView) activity.findViewById(R.id.nvDrawer)).getMenu());
        screen.append("Texts:\n");
        appendTexts(screen, activity.getWindow().getDecorView());
        System.out.println(screen);
    }

    /** Connect, as a user does: the scan, the choice, the controller's PIN. */
    private static void connect(MainActivity activity, BleControllerLink link) {
        ShadowServiceHost.idleUntil(() -> EscCommunicator.getInstance().getBleState()
                == StateChangedEvent.BLE_STATE.BLE_SERVICE_READY, 10000);
        shadowOf(activity).clickMenuItem(R.id.extra_connect);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, request).setup().get();
        ListView list = connect.findViewById(R.id.lvFoundDevices);
        ShadowServiceHost.idleUntil(() -> list.getCount() > 0, 15000);
        StringBuilder screen = new StringBuilder("\n=== Connect: found by the scan ===\n");
        appendTexts(screen, list);
        System.out.println(screen);
        if (list.getCount() == 0) return;

        shadowOf(list).performItemClick(0);
        shadowOf(activity).receiveResult(request, shadowOf(connect).getResultCode(), shadowOf(connect).getResultIntent());
        ShadowServiceHost.idleUntil(() -> pinDialog(activity) != null, 15000);
        if (pinDialog(activity) == null) return;
        System.out.println("The controller asks for its PIN; entering the stand-in's PIN " + link.getPin());
        Dialog dialog = pinDialog(activity).getDialog();
        ((EditText) dialog.findViewById(R.id.etBlePin)).setText(link.getPin());
        dialog.findViewById(R.id.btnApply).performClick();
        // Polling reads the status after INIT and the settings
        ShadowServiceHost.idleUntil(() -> EscCommunicator.getInstance().getEscInitData().Voltage > 0, 20000);
        shadowOf(Looper.getMainLooper()).idle();
        printMainScreen(activity, "Main screen, connected");
    }

    private static DialogFragment pinDialog(MainActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BlePinDialogFragment.TAG_BLE_PIN_DIALOG);
    }

    private static void appendItems(StringBuilder screen, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) screen.append(" [").append(menu.getItem(i).getTitle()).append(']');
        }
        screen.append('\n');
    }

    private static void appendTexts(StringBuilder screen, View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) appendTexts(screen, group.getChildAt(i));
        }
    }
}
