package en.ensotech.swaveapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import en.ensotech.swaveapp.Fragments.SignInDialogFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * The account tests' user: starts MainActivity (signed out), and uses its menu, its toolbar and the
 * dialogs it shows. One test per class: the app's EventBus outlives a test, and Robolectric's reset
 * of the main looper after a test can drop its pending deliveries.
 */
class AccountScreen {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    AccountScreen() {
        waitFor(() -> menuItem(R.id.extra_sign_in).isVisible());
    }

    void signIn(String email, String password) {
        signIn(openForm(), email, password);
    }

    /** Fills in the sign-in form and sends it */
    static void signIn(DialogFragment form, String email, String password) {
        type(form, R.id.etSignInEmail, email);
        type(form, R.id.etSignInPassword, password);
        click(form, R.id.btnSignIn);
    }

    DialogFragment openForm() {
        clickMenu(R.id.extra_sign_in);
        return waitForDialog(SignInDialogFragment.TAG_SIGN_IN_DIALOG_FRAGMENT);
    }

    void clickMenu(int id) {
        assertTrue(menuItem(id).isVisible());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    String subtitle() {
        CharSequence subtitle = ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle();
        return subtitle == null ? null : subtitle.toString();
    }

    String progressText() {
        return ((TextView) activity.findViewById(R.id.tvLoading)).getText().toString();
    }

    void waitForToast(int stringId) {
        waitFor(() -> activity.getString(stringId).equals(ShadowToast.getTextOfLatestToast()));
    }

    DialogFragment waitForDialog(String tag) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void type(DialogFragment dialog, int id, String text) {
        ((TextView) dialog.requireView().findViewById(id)).setText(text);
    }

    static void click(DialogFragment dialog, int id) {
        dialog.requireView().findViewById(id).performClick();
    }

    static String error(DialogFragment dialog, int id) {
        CharSequence error = ((TextInputLayout) dialog.requireView().findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Runs the main looper until the condition holds; the server's answers come on other threads.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
