/*
 * Logs in to MFR auth plugin 10, which splits ids at "-". A password equal to the login is refused
 * without contacting the server. The derived password logs in, reports the login and reloads the
 * plugin list. Logging out reports again and reloads again. The list counts /plugins/ requests:
 * one from the launch, one after the login and one after the logout.
 */
package se.evrivik.lib.mfr.auth;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;

import se.evrivik.lib.messenger.PluginGridFragment;
import se.evrivik.lib.mfr.R;
import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.item;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class MfrLoginTest {

    @Test
    public void logsInWithTheMfrIdReportsAndReloadsThenLogsOut() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(), item("10", "Member", "auth", new String[0],
                "auth_method", "Mfr", "params", "{\"external_id_separators\":[\"-\"]}")));
        run.launch();
        run.tap("Member");
        run.waitForText("MFR login");

        // The password must be the one the code derives from the login.
        run.enter(R.id.login_field, "1234-56");
        run.enter(R.id.password_field, "1234-56");
        run.tap("Log in");
        run.waitForText("Wrong login or password.");
        // The wrong password is refused in the app: no request reaches any /auth/ path.
        assertTrue(run.server.received("/auth/").isEmpty());

        // The valid password is the SHA-1 of the login's UTF-8 bytes, Base64 encoded without
        // padding or line wraps.
        run.enter(R.id.password_field, Base64.encodeToString(
                MessageDigest.getInstance("SHA-1").digest("1234-56".getBytes(StandardCharsets.UTF_8)),
                Base64.NO_PADDING | Base64.NO_WRAP));
        run.tap("Log in");
        // Two plugin fetches mean the launch plus the reload after the login.
        run.waitUntil("login reported and plugins reloaded", () -> run.server.received("/plugins/").size() == 2
                && run.pluginFragment() instanceof PluginGridFragment);
        JSONObject report = new JSONObject(run.server.received("/auth/login").get(0).text());
        assertEquals("10", report.getString("auth_plugin_id"));
        assertEquals("1234-56", report.getString("user_id"));
        JSONArray ids = report.getJSONArray("external_identifiers");
        // The ids are the whole login and its parts at "-", so "1234-56" gives "1234-56", "1234"
        // and "56". They are compared as a set because their order is not pinned, and only the
        // first three are read.
        assertEquals(new HashSet<>(Arrays.asList("1234-56", "1234", "56")),
                new HashSet<>(Arrays.asList(ids.getString(0), ids.getString(1), ids.getString(2))));
        assertTrue(run.app.getModuleManager().getAuthData("10").isVerified());

        run.tap("Member");
        run.waitForText("MFR logout");
        run.tap("Log out");
        run.waitUntil("logout reported and plugins reloaded", () -> run.server.received("/plugins/").size() == 3
                && run.pluginFragment() instanceof PluginGridFragment);
        // The logout body holds only the auth plugin id, and the auth data for plugin 10 is then
        // gone.
        assertEquals("{\"auth_plugin_id\":\"10\"}", run.server.received("/auth/logout").get(0).text());
        assertNull(run.app.getModuleManager().getAuthData("10"));
    }
}
