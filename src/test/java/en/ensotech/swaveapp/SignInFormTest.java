/*
 * Walks the sign-in form through its local checks, filling one missing field at a time and seeing
 * the error move on, then removes the network to get the no-internet dialog instead of a request.
 */
package en.ensotech.swaveapp;

import static en.ensotech.swaveapp.AccountScreen.click;
import static en.ensotech.swaveapp.AccountScreen.error;
import static en.ensotech.swaveapp.AccountScreen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sign-in form's own checks: nothing is sent while a field is missing or there is no network.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInFormTest {

    @Test
    public void formAsksForEachMissingFieldAndForANetwork() {
        AccountScreen screen = new AccountScreen();
        DialogFragment form = screen.openForm();
        String required = screen.activity.getString(R.string.typing_error_field_required);
        // With every field empty, Sign Up flags the login field.
        click(form, R.id.btnSignUp);
        assertEquals(required, error(form, R.id.ilSignInLogin));

        type(form, R.id.etSignInLogin, "dave");
        // Typing clears the login error at once, with no further click.
        assertNull(error(form, R.id.ilSignInLogin));
        click(form, R.id.btnSignUp);
        assertEquals(required, error(form, R.id.ilSignInEmail));

        type(form, R.id.etSignInEmail, "dave@example.org");
        click(form, R.id.btnSignIn);
        // Sign In needs the password too, and the form remains added after the refusal.
        assertEquals(required, error(form, R.id.ilSignInPassword));
        assertTrue(form.isAdded());

        // A null active network makes the app find no connection.
        shadowOf((ConnectivityManager) screen.activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        type(form, R.id.etSignInPassword, "secret");
        click(form, R.id.btnSignIn);
        // The dialog is added through the fragment manager, so the looper is idled before the
        // lookup; the loading overlay must stay hidden.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.activity.getSupportFragmentManager().findFragmentByTag(Constants.TAG_NO_INTERNET_DIALOG));
        assertEquals(View.GONE, screen.activity.findViewById(R.id.ltLoading).getVisibility());
    }
}
