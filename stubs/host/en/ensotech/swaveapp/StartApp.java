package en.ensotech.swaveapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import en.ensotech.swaveapp.stand.ServerStandIn;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of the README (not a test): starts the stand-in of the maker's server and
 * points the app at it, then starts the app in Robolectric, its host here, the way Android does
 * (the application, then the launcher activity), and prints what the main screen shows. Run with:
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void startServer() throws IOException {
        ServerStandIn.start();
    }

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder screen = new StringBuilder("\n=== Main screen ===\n");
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
