/*
 * Checks an offline launch of MainActivity with no extra shadows configured: the toolbar title,
 * the drawer's items and checked item, the settings pager and how the drawer selects its pages,
 * the state panel's views, and which menu items show while offline.
 */
package en.ensotech.swaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsToolbarDrawerSettingsPagesAndStatePanel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted main-looper work so the menus and the pager are filled in before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());

        Menu drawer = ((NavigationView) activity.findViewById(R.id.nvDrawer)).getMenu();
        // Eight drawer items; adding or removing one changes this count.
        assertEquals(8, drawer.size());
        assertTrue(drawer.findItem(R.id.drawer_item_settings_mode).isChecked());

        // The drawer's settings items select the pages of the settings pager
        ViewPager pager = activity.findViewById(R.id.vpSettings);
        // Seven pages in the settings pager.
        assertEquals(7, pager.getAdapter().getCount());
        drawer.performIdentifierAction(R.id.drawer_item_settings_cutoff, 0);
        // The cutoff item selects page index 2, whose title is Cutoff.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Cutoff", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        assertNotNull(activity.findViewById(R.id.frMotorMode));
        assertNotNull(activity.findViewById(R.id.tvDeviceTypeView));
        assertNotNull(activity.findViewById(R.id.frVoltage));

        // Offline, only connecting and the product site are offered
        Menu menu = toolbar.getMenu();
        // While no controller is connected, Connect is shown and Save settings is hidden.
        assertTrue(menu.findItem(R.id.extra_connect).isVisible());
        assertFalse(menu.findItem(R.id.extra_save_settings).isVisible());
    }
}
