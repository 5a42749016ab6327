/*
 * Checks that a PFU v2 token that has expired is renewed with the saved credentials and the page
 * reloaded, and then that logout reaches both the PFU and the app endpoints. The per-customer
 * timeout on the server controls expiry. The first login gets 1, then the file is rewritten to
 * 1800 and the test sleeps past the first token, so reopening Invoices forces a second auth login.
 * Tokens are compared by decoding the /pfu/web and /pfu/logout bodies with token().
 */
package se.evrivik.lib.cgi.pfu;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Base64;
import java.util.List;

import se.evrivik.lib.messenger.PluginGridFragment;
import se.evrivik.lib.mfr.R;
import se.evrivik.lib.testing.AppRun;
import se.evrivik.lib.testing.LoadingWebView;
import stub.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.item;
import static se.evrivik.lib.testing.AppRun.locked;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadingWebView.class)
public class Pfu2SessionTest {

    /** PFU v2: an expired token (401) renews the login with the saved credentials and reloads the page; logout. */
    @Test
    public void refreshesTheLoginOnUnauthorizedThenLogsOut() throws Exception {
        AppRun run = AppRun.withPlugins("{}");
        String url = run.server.url();
        // bankid_enabled 0 leaves only the user id and password form.
        run.server.put("plugins/demo.json", plugins(homeGrid(),
                item("50", "My pages", "auth", new String[0], "auth_method", "Pfu2", "params",
                        "{\"pfu_login_uri\":\"" + url + "/pfu/login\",\"pfu_logout_uri\":\"" + url + "/pfu/logout\","
                                + "\"bankid_enabled\":0}"),
                locked(internal("51", "Invoices", "Pfu2", "{\"uri\":\"" + url + "/pfu/web\",\"service\":\"invoices\"}"),
                        "50")));
        // The %d timeout is filled in per phase: 1 for the first login and 1800 for the renewed
        // one.
        String users = "{\"customers\":[{\"customernumber\":\"100234\",\"password\":\"secret\",\"name\":\"Anna\","
                + "\"timeout\":%d}]}";
        run.server.put("pfu/users.json", String.format(users, 1));
        run.launch();
        run.tap("Invoices");
        run.waitForText("PFU login");
        run.enter(R.id.userpwd_login_field, "100234");
        run.enter(R.id.userpwd_password_field, "secret");
        run.tap("Log in");
        run.waitUntil("the service page", () -> String.valueOf(Pfu2LoginTest.page(run)).contains("Anna"));
        run.pressBack();

        run.server.put("pfu/users.json", String.format(users, 1800));
        // Sleeping 1200 ms outlasts the 1-second token, so the next page load finds it expired.
        Thread.sleep(1200);
        run.tap("Invoices");
        // A second auth login means the app logged in again on its own, and the page check shows
        // it then reloaded the service.
        run.waitUntil("the page after the refresh", () -> run.server.received("/auth/login").size() == 2
                && run.pluginFragment() instanceof PfuWebViewFragment
                && String.valueOf(Pfu2LoginTest.page(run)).contains("Anna"));
        List<StandInServer.Request> pages = run.server.received("/pfu/web");
        String first = new JSONObject(run.server.received("/auth/login").get(0).text()).getString("token");
        String renewed = new JSONObject(run.server.received("/auth/login").get(1).text()).getString("token");
        assertNotEquals(first, renewed);
        // The first page load used the first token, and the last load used the renewed one.
        assertEquals(first, token(pages.get(0)));
        assertEquals(renewed, token(pages.get(pages.size() - 1)));
        run.pressBack();

        run.tap("My pages");
        run.waitForText("PFU logout");
        run.tap("Log out");
        // Logout is done once the grid is shown again and the module manager holds no auth data
        // for plugin 50.
        run.waitUntil("logged out", () -> run.pluginFragment() instanceof PluginGridFragment
                && run.app.getModuleManager().getAuthData("50") == null);
        // The PFU logout is sent with the renewed token, the one current at logout.
        assertEquals(renewed, token(run.server.received("/pfu/logout").get(0)));
        assertEquals(1, run.server.received("/auth/logout").size());
    }

    /**
     * Strips the request= prefix, URL-decodes and Base64-decodes the body, then reads its token
     * field.
     */
    private static String token(StandInServer.Request request) throws Exception {
        return new JSONObject(new String(Base64.getDecoder().decode(java.net.URLDecoder.decode(
                request.text().replaceFirst("^request=", ""), "UTF-8"))))
                .getString("token");
    }
}
