/*
 * Runs a PFU v2 login with user id and password through the UI. BankID is offered on the form, but
 * the plugin params configure no BankID endpoints. The test covers a rejected password, a password
 * reminder counted in pfu/reminders.json, and a good login that opens the locked Invoices plugin.
 * It then decodes the form post the web view sent and checks that it carries the token from the
 * app's auth login. LoadingWebView is the WebView shadow, so page() can read the last page loaded.
 */
package se.evrivik.lib.cgi.pfu;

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
public class Pfu2LoginTest {

    /**
     * PFU v2 user/password (BankID offered but no BankID service configured): a wrong password, the lost-password
     * reminder, the login, the service page by token.
     */
    @Test
    public void logsInWithUserAndPasswordAndOpensTheServicePage() throws Exception {
        AppRun run = AppRun.withPlugins("{}");
        String url = run.server.url();
        // Plugin 51 is locked behind auth plugin 50, so tapping Invoices asks for the PFU login
        // first.
        run.server.put("plugins/demo.json", plugins(homeGrid(),
                item("50", "My pages", "auth", new String[0], "auth_method", "Pfu2", "params",
                        "{\"pfu_login_uri\":\"" + url + "/pfu/login\",\"pfu_logout_uri\":\"" + url + "/pfu/logout\","
                                + "\"pfu_uri\":\"" + url + "/pfu\"}"),
                locked(internal("51", "Invoices", "Pfu2", "{\"uri\":\"" + url + "/pfu/web\",\"service\":\"invoices\"}"),
                        "50")));
        // This is the only customer, and its password is the one entered last.
        run.server.put("pfu/users.json", "{\"customers\":[{\"customernumber\":\"100234\",\"password\":\"secret\","
                + "\"name\":\"Anna Andersson\"}]}");
        run.launch();
        run.tap("Invoices");
        run.waitForText("PFU login");
        // With no bankid_uri configured, the BankID attempt ends in the internal error message.
        run.enter(R.id.bankid_login_field, "197001011234");
        run.tap("Log in");
        run.waitForText("Internal error. Please try again.");
        run.tap("User id and password");
        run.enter(R.id.userpwd_login_field, "100234");
        run.enter(R.id.userpwd_password_field, "wrong");
        run.tap("Log in");
        run.waitForText("Wrong user id or password.");

        run.tap("Forgot your password?");
        run.waitForText("A password reminder has been sent.");
        // The server counts reminders per customer number, so one tap gives a count of 1.
        assertEquals(1, new JSONObject(new String(java.nio.file.Files.readAllBytes(
                run.server.content().resolve("pfu/reminders.json")))).getInt("100234"));
        run.pressBack();

        // Only the password is typed again, so the user id field must keep the value entered
        // before the reminder.
        run.waitForText("PFU login");
        run.enter(R.id.userpwd_password_field, "secret");
        run.tap("Log in");
        // Waits until the service page in the web view names the customer, which shows that the
        // page request was accepted.
        run.waitUntil("the service page", () -> run.pluginFragment() instanceof PfuWebViewFragment
                && String.valueOf(page(run)).contains("Anna Andersson"));
        String token = new JSONObject(run.server.received("/auth/login").get(0).text()).getString("token");
        // The page is opened with a form POST whose request field holds URL-encoded Base64 JSON,
        // so the request= prefix is stripped before decoding.
        String post = java.net.URLDecoder.decode(
                run.server.received("/pfu/web").get(0).text().replaceFirst("^request=", ""), "UTF-8");
        JSONObject request = new JSONObject(new String(Base64.getDecoder().decode(post)));
        assertEquals(token, request.getString("token"));
        assertEquals("invoices", request.getString("service"));
        assertTrue(request.getBoolean("embedded"));
    }

    /**
     * Returns the last HTML the shadowed web view of the current plugin fragment loaded.
     * Pfu2SessionTest reuses it.
     */
    static String page(AppRun run) {
        WebView view = run.pluginFragment().getView().findViewById(R.id.web_view);
        return ((LoadingWebView) Shadow.extract(view)).getLastPage();
    }
}
