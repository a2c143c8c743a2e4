/*
 * Signs in against a ServerStandIn three times: while the server answers with an HTML page in
 * place of its reply, with a wrong password, and with the right one under a cookie without
 * attributes; then signs out. Each outcome is read from toasts, the toolbar subtitle and which
 * menu items are visible.
 */
package en.ensotech.swaveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import en.ensotech.swaveapp.stand.ServerStandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static ServerStandIn sServer;

    @BeforeClass
    public static void startServer() throws IOException {
        sServer = ServerStandIn.start();
    }

    @Test
    public void signInRefusesAWrongPasswordThenSignsInAndOut() {
        sServer.addUser("bob", "bob@example.org", "right");
        AccountScreen screen = new AccountScreen();

        // A proxy's page in place of the server's answer is told as no connection
        sServer.setDownPage("<html><body>Down for maintenance</body></html>");
        sServer.setDown(true);
        screen.signIn("bob@example.org", "right");
        screen.waitForToast(R.string.message_rest_no_connection);
        // Turned back on so the following requests get the server's real answers.
        sServer.setDown(false);

        screen.signIn("bob@example.org", "wrong");
        assertEquals(screen.activity.getString(R.string.format_progress_signing_in), screen.progressText());
        screen.waitForToast(R.string.message_rest_wrong_password);
        // A refused password leaves the user signed out: no subtitle and Sign In still offered.
        assertNull(screen.subtitle());
        assertTrue(screen.menuItem(R.id.extra_sign_in).isVisible());

        // A session cookie sent without attributes is kept as well
        sServer.setCookieAttributes("");
        screen.signIn("bob@example.org", "right");
        AccountScreen.waitFor(() -> "bob (bob@example.org)".equals(screen.subtitle()));
        // The cookie kept by Repository must begin with the session cookie's name, showing the
        // bare cookie was stored anyway.
        assertTrue(Repository.getInstance().getCookie().startsWith("prod.sproto.v3.sid="));

        screen.clickMenu(R.id.extra_sign_out);
        AccountScreen.waitFor(() -> screen.subtitle() == null && screen.menuItem(R.id.extra_sign_in).isVisible());
        // Sign Out is hidden again once signed out.
        assertFalse(screen.menuItem(R.id.extra_sign_out).isVisible());
    }
}
