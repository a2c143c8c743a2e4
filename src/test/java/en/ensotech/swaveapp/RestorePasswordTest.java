/*
 * Drives password restore against a ServerStandIn: request a code for a registered email, enter it
 * with a new password in the code dialog, then sign out and sign back in with the new password to
 * prove it took effect. AccountScreen supplies the form helpers and the polling waits.
 */
package en.ensotech.swaveapp;

import static en.ensotech.swaveapp.AccountScreen.click;
import static en.ensotech.swaveapp.AccountScreen.error;
import static en.ensotech.swaveapp.AccountScreen.type;
import static org.junit.Assert.assertEquals;

import androidx.fragment.app.DialogFragment;

import en.ensotech.swaveapp.stand.ServerStandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class RestorePasswordTest {
    private static ServerStandIn sServer;

    @BeforeClass
    public static void startServer() throws IOException {
        // Started once before the class's tests and kept in a static field, so users added by a
        // test stay on the server.
        sServer = ServerStandIn.start();
    }

    @Test
    public void restoredPasswordSignsIn() {
        sServer.addUser("carol", "carol@example.org", "old");
        AccountScreen screen = new AccountScreen();
        DialogFragment form = screen.openForm();
        type(form, R.id.etSignInEmail, "carol@example.org");
        click(form, R.id.btnRestorePassword);
        assertEquals(screen.activity.getString(R.string.format_progress_restoring_password), screen.progressText());

        DialogFragment codeDialog = screen.waitForDialog("RestorePasswordDialogFragmentTag");
        // The code is read from the server's own record for this address.
        type(codeDialog, R.id.etRestoreCode, sServer.code("carol@example.org"));
        type(codeDialog, R.id.etRestorePassword1, "new");
        // The mismatched repeat ("new" against "neu") must be caught by the dialog itself, leaving
        // an error on the second field while the same dialog takes the retyped password below.
        type(codeDialog, R.id.etRestorePassword2, "neu");
        click(codeDialog, R.id.btnApply);
        assertEquals(screen.activity.getString(R.string.typing_error_unequal_passwords),
                error(codeDialog, R.id.ilRestorePassword2));

        type(codeDialog, R.id.etRestorePassword2, "new");
        click(codeDialog, R.id.btnApply);
        // Matching passwords end signed in; the subtitle is polled because the answer arrives
        // later.
        AccountScreen.waitFor(() -> "carol (carol@example.org)".equals(screen.subtitle()));

        screen.clickMenu(R.id.extra_sign_out);
        // Sign-out counts as done once Sign In is visible again, and only then is the new password
        // tried.
        AccountScreen.waitFor(() -> screen.menuItem(R.id.extra_sign_in).isVisible());
        screen.signIn("carol@example.org", "new");
        AccountScreen.waitFor(() -> "carol (carol@example.org)".equals(screen.subtitle()));
    }
}
