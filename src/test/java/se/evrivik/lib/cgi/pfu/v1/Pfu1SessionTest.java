/*
 * Logs in to PFU v1, then changes the customer's password on the server and reopens Invoices, so
 * the saved credentials no longer renew the session. The app then shows the log-in-again message,
 * and the new password has to be entered. Finally, logging out through the Portal auth plugin
 * posts the latest credentials, calls the app's auth logout once and clears the auth data for
 * plugin 60.
 */
package se.evrivik.lib.cgi.pfu.v1;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Base64;

import se.evrivik.lib.messenger.PluginGridFragment;
import se.evrivik.lib.mfr.R;
import se.evrivik.lib.testing.AppRun;
import se.evrivik.lib.testing.LoadingWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.item;
import static se.evrivik.lib.testing.AppRun.locked;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadingWebView.class)
public class Pfu1SessionTest {

    /** PFU v1: a session that can't be renewed with the saved login asks the user to log in again; then logout. */
    @Test
    public void asksForTheLoginAgainWhenTheSessionCantBeRenewedThenLogsOut() throws Exception {
        AppRun run = AppRun.withPlugins("{}");
        run.server.put("plugins/demo.json", plugins(homeGrid(),
                item("60", "Portal", "auth", new String[0], "auth_method", "Pfu",
                        "url", run.server.url() + "/pfu1/Default.aspx/OpenService", "app_id", "portal"),
                locked(internal("61", "Invoices", "Pfu", "{\"service\":\"invoices\"}"), "60")));
        // %s is the password the server accepts; it changes from secret to changed between the two
        // logins.
        String users = "{\"customers\":[{\"customernumber\":\"100234\",\"password\":\"%s\",\"name\":\"Anna Andersson\"}]}";
        run.server.put("pfu/users.json", String.format(users, "secret"));
        run.launch();
        run.tap("Invoices");
        run.waitForText("PFU login");
        run.enter(R.id.login_field, "100234");
        run.enter(R.id.password_field, "secret");
        run.tap("Log in");
        run.waitUntil("the service page", () -> String.valueOf(Pfu1LoginTest.page(run)).contains("Anna Andersson"));
        run.pressBack();

        // After this the saved password is refused, so renewing the session with it fails.
        run.server.put("pfu/users.json", String.format(users, "changed"));
        run.tap("Invoices");
        run.waitForText("You have been logged out. Please log in again.");
        // Only the password is entered, so the customer number must still be filled in.
        run.enter(R.id.password_field, "changed");
        run.tap("Log in");
        run.waitUntil("the service page again", () -> run.pluginFragment() instanceof PfuWebViewFragment
                && String.valueOf(Pfu1LoginTest.page(run)).contains("Anna Andersson"));
        run.pressBack();

        run.tap("Portal");
        run.waitForText("PFU logout");
        run.tap("Log out");
        // Waits for the v1 logout call and the return to the grid.
        run.waitUntil("logged out", () -> run.server.received("/pfu1/Default.aspx/logout").size() == 1
                && run.pluginFragment() instanceof PluginGridFragment);
        // Logout carries the password entered last, which shows the second login replaced the
        // saved credentials.
        assertEquals("100234:changed", new String(Base64.getDecoder().decode(new JSONObject(
                run.server.received("/pfu1/Default.aspx/logout").get(0).text()).getString("auth"))));
        assertEquals(1, run.server.received("/auth/logout").size());
        assertNull(run.app.getModuleManager().getAuthData("60"));
    }
}
