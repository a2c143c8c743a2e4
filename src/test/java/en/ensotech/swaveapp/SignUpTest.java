/*
 * Signs up a new account through the form, then answers the code dialog twice against a
 * ServerStandIn: once with a wrong code, once with the code the server holds for the email.
 * Success shows in the subtitle and in the menu swapping Sign In for Sign Out.
 */
package en.ensotech.swaveapp;

import static en.ensotech.swaveapp.AccountScreen.click;
import static en.ensotech.swaveapp.AccountScreen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.DialogFragment;

import en.ensotech.swaveapp.stand.ServerStandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private static ServerStandIn sServer;

    @BeforeClass
    public static void startServer() throws IOException {
        sServer = ServerStandIn.start();
    }

    @Test
    public void signUpWithTheMailedCodeSignsIn() {
        AccountScreen screen = new AccountScreen();
        DialogFragment form = screen.openForm();
        type(form, R.id.etSignInLogin, "alice");
        type(form, R.id.etSignInEmail, "alice@example.org");
        type(form, R.id.etSignInPassword, "secret");
        click(form, R.id.btnSignUp);
        assertEquals(screen.activity.getString(R.string.format_progress_signing_up), screen.progressText());

        // A wrong code is refused and the code dialog stays for another try
        DialogFragment codeDialog = screen.waitForDialog("SignUpDialogFragmentTag");
        // Prefixing "1" makes the string longer than the issued code, so it can never equal it.
        type(codeDialog, R.id.etSignUpCode, "1" + sServer.code("alice@example.org"));
        click(codeDialog, R.id.btnApply);
        screen.waitForToast(R.string.message_rest_wrong_code);
        // After the refusal the same dialog instance stays added and takes the second try.
        assertTrue(codeDialog.isAdded());

        type(codeDialog, R.id.etSignUpCode, sServer.code("alice@example.org"));
        click(codeDialog, R.id.btnApply);
        AccountScreen.waitFor(() -> "alice (alice@example.org)".equals(screen.subtitle()));
        assertTrue(screen.menuItem(R.id.extra_sign_out).isVisible());
        assertFalse(screen.menuItem(R.id.extra_sign_in).isVisible());
        // A successful code also removes the dialog.
        assertFalse(codeDialog.isAdded());
    }
}
