/*
 * Launches MainActivity under Robolectric with only ShadowServiceHost among the shadows, idles
 * until a fragment tagged TAG_NO_USB_HOST_DIALOG appears, then checks that its dialog is on
 * screen.
 */
package en.ensotech.swaveapp;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import en.ensotech.swaveapp.stand.ShadowServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * On a phone with no USB host port the app says so when it starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceHost.class})
public class UsbHostMissingTest {

    @Test
    public void phoneWithoutUsbHostShowsNoUsbHostDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // If the fragment never appears within 30000 ms, idleUntil returns false and this assert
        // fails, so the cast below never meets a null fragment.
        assertTrue(ShadowServiceHost.idleUntil(() -> main.getSupportFragmentManager()
                .findFragmentByTag(Constants.TAG_NO_USB_HOST_DIALOG) != null, 30000));
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(Constants.TAG_NO_USB_HOST_DIALOG)).getDialog();
        assertTrue(dialog.isShowing());
    }
}
