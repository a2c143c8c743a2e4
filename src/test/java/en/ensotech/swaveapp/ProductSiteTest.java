/*
 * Checks that the toolbar's open-site item in a freshly set-up MainActivity starts a VIEW intent
 * whose data is the product site's address.
 */
package en.ensotech.swaveapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductSiteTest {

    @Test
    public void menuOpensTheProductSiteInABrowser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.extra_open_site, 0);

        // Robolectric records started activities; this takes the next one off that record, and it
        // is null if the menu action started nothing.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://app.example"), intent.getData());
    }
}
