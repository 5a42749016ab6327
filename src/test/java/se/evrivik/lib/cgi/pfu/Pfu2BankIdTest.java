/*
 * Drives a BankID login on the PFU v2 auth plugin end to end, from the start screen's login popup.
 * An AppRun's local server serves the plugin list, the BankID holders and the PFU customers. The
 * test taps through the UI in order, then checks the intent that starts the BankID app and the
 * customer choice. The requests the server recorded are the shared state read after the UI
 * settles: the app's auth login and the Base64 PFU login request.
 */
package se.evrivik.lib.cgi.pfu;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

import se.evrivik.lib.mfr.R;
import se.evrivik.lib.mfr.auth.LoginStartScreenFragment;
import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.item;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class Pfu2BankIdTest {

    /**
     * From the start screen's PFU popup, BankID on this device (test system): the BankID app is started, the gateway
     * is collected until complete, the signature checked, and the user picks one of the personal number's customers.
     */
    @Test
    public void logsInWithBankIdAndChoosesACustomer() throws Exception {
        AppRun run = AppRun.withPlugins("{}");
        String url = run.server.url();
        // Plugin 50 is the Pfu2 auth plugin, whose params point every PFU and BankID endpoint at
        // the local server. bankid_test 1 shows up later as login_type "bankidtest" in the login
        // request. Plugin 5 is the start screen, and it names 50 as its login plugin.
        run.server.put("plugins/demo.json", plugins(homeGrid(),
                item("50", "My pages", "auth", new String[0], "auth_method", "Pfu2", "params",
                        "{\"pfu_login_uri\":\"" + url + "/pfu/login\",\"pfu_logout_uri\":\"" + url + "/pfu/logout\","
                                + "\"bankid_uri\":\"" + url + "/bankid/api/eid\",\"bankid_api_key\":\"mfr-key\","
                                + "\"bankid_display_name\":\"MFR\",\"bankid_test\":1}"),
                internal("5", "Welcome", "LoginStartScreen", "{\"login_plugin\":\"50\"}", "\"category\":\"\"",
                        "\"start_screen\":1")));
        // The BankID holder record is keyed by the same personal number that is typed into the
        // login field below.
        run.server.put("bankid/holders.json", "{\"197001011234\":{\"name\":\"Anna Andersson\","
                + "\"given_name\":\"Anna\",\"surname\":\"Andersson\"}}");
        // Two customers share that personal number, so the login ends in a list to pick from.
        run.server.put("pfu/users.json", "{\"customers\":["
                + "{\"customernumber\":\"100234\",\"name\":\"Anna Andersson\",\"personalnumber\":\"197001011234\"},"
                + "{\"customernumber\":\"100235\",\"name\":\"Andersson Bygg AB\",\"personalnumber\":\"197001011234\"}]}");
        run.launch();
        run.tap("Log in");
        run.tap("Log in with BankID");
        run.waitForText("PFU login");
        run.enter(R.id.bankid_login_field, "197001011234");
        run.tap("Start BankID on this device");
        run.tap("Log in");

        run.waitForText("Trying to start your BankID app…");
        // The started activity is read from the Robolectric shadow, so the BankID app need not be
        // installed.
        Intent bankIdApp = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, bankIdApp.getAction());
        assertEquals("com.bankid.bus", bankIdApp.getPackage());
        // The autostart token must be 36 characters of lowercase hex digits and hyphens.
        assertTrue(bankIdApp.getDataString().matches("bankid:///\\?autostarttoken=[-0-9a-f]{36}"));

        run.waitForText("Andersson Bygg AB");
        // Each customer row reads the customer number, a dash, then the name.
        assertTrue(run.texts().contains("100234 – Anna Andersson"));
        run.tap("100235 – Andersson Bygg AB");
        // Waits for both the app's auth login call and the return to the start screen fragment,
        // since either can finish first.
        run.waitUntil("logged in", () -> run.server.received("/auth/login").size() == 1
                && run.pluginFragment() instanceof LoginStartScreenFragment);
        // user_id carries the number of the customer that was tapped, the second in the list.
        assertEquals("100235", new JSONObject(run.server.received("/auth/login").get(0).text()).getString("user_id"));
        // The second /pfu/login request is decoded: its request field holds Base64-encoded JSON
        // with the login type and the personal number.
        JSONObject login = new JSONObject(new String(Base64.getDecoder().decode(new JSONObject(
                run.server.received("/pfu/login").get(1).text()).getString("request"))));
        assertEquals("bankidtest", login.getString("login_type"));
        assertEquals("197001011234", login.getString("personalnumber"));
    }
}
