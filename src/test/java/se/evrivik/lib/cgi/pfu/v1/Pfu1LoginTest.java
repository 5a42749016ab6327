/*
 * Exercises the PFU v1 plugin in order: the lost-password page opened in embedding mode, then a
 * login to the OpenService endpoint, then the service page loaded with the session cookies that
 * login set. The login body carries the service name and the customer number and password, joined
 * by a colon and Base64-encoded, in its auth field. The last check compares the CookieManager's
 * cookies for the service URL, cookie by cookie, with the cookie header the server received.
 */
package se.evrivik.lib.cgi.pfu.v1;

import android.webkit.CookieManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.Base64;

import se.evrivik.lib.mfr.R;
import se.evrivik.lib.testing.AppRun;
import se.evrivik.lib.testing.LoadingWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.item;
import static se.evrivik.lib.testing.AppRun.locked;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadingWebView.class)
public class Pfu1LoginTest {

    /** PFU v1: the lost-password page, the login, and the service page opened with the session's cookies. */
    @Test
    public void logsInAndOpensTheServiceWithItsSessionCookies() throws Exception {
        AppRun run = AppRun.withPlugins("{}");
        // v1 is configured with url and app_id on the auth item rather than a params object;
        // plugin 61 is locked behind 60.
        run.server.put("plugins/demo.json", plugins(homeGrid(),
                item("60", "Portal", "auth", new String[0], "auth_method", "Pfu",
                        "url", run.server.url() + "/pfu1/Default.aspx/OpenService", "app_id", "portal"),
                locked(internal("61", "Invoices", "Pfu", "{\"service\":\"invoices\"}"), "60")));
        // services lists what the customer may open, including the invoices service the test asks
        // for.
        run.server.put("pfu/users.json", "{\"customers\":[{\"customernumber\":\"100234\",\"password\":\"secret\","
                + "\"name\":\"Anna Andersson\",\"services\":[\"portal\",\"invoices\"]}]}");
        run.launch();
        run.tap("Invoices");
        run.waitForText("PFU login");
        run.tap("Forgot your password?");
        run.waitUntil("the reminder page", () -> String.valueOf(page(run)).contains("Password reminder"));
        // The reminder page is requested with the query mode=embedding.
        assertEquals("mode=embedding", run.server.received("/pfu1/PasswordReminder.aspx").get(0).query);
        run.pressBack();

        run.waitForText("PFU login");
        run.enter(R.id.login_field, "100234");
        run.enter(R.id.password_field, "secret");
        run.tap("Log in");
        run.waitUntil("the service page", () -> run.pluginFragment() instanceof PfuWebViewFragment
                && String.valueOf(page(run)).contains("Anna Andersson"));
        // The second OpenService request is the one that names the invoices service and carries
        // the credentials.
        JSONObject login = new JSONObject(run.server.received("/pfu1/Default.aspx/OpenService").get(1).text());
        assertEquals("invoices", login.getString("service"));
        assertEquals("100234:secret", new String(Base64.getDecoder().decode(login.getString("auth"))));
        String cookies = CookieManager.getInstance().getCookie(run.server.url() + "/pfu1/Service.aspx?service=invoices");
        // Both the PFU auth cookie and the ASP.NET session cookie must be stored for the service
        // URL.
        assertTrue(cookies.contains("PFUAUTH=") && cookies.contains("ASP.NET_SessionId="));
        String sent = run.server.received("/pfu1/Service.aspx").get(0).headers.get("cookie");
        // Each stored cookie, split on semicolons, must appear in the header the web view sent; a
        // miss fails with that header as the message.
        for (String cookie : cookies.split(";\\s*")) {
            assertTrue(sent, sent.contains(cookie));
        }
    }

    /**
     * Works like the v2 helper but returns null while the fragment has no view or no web view, so
     * it can be polled while fragments change.
     */
    static String page(AppRun run) {
        WebView view = run.pluginFragment().getView() == null ? null
                : run.pluginFragment().getView().findViewById(R.id.web_view);
        return view == null ? null : ((LoadingWebView) Shadow.extract(view)).getLastPage();
    }
}
