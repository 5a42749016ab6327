/*
 * Logs in to an auth plugin using the MFR method, then opens the Debug plugin's Authentications
 * tool. It checks the stored login's row and its details dialog. Clear then shows its toast, but
 * the row stays.
 */
package se.evrivik.lib.mfr.debug;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import se.evrivik.lib.messenger.PluginGridFragment;
import se.evrivik.lib.mfr.R;
import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.item;
import static se.evrivik.lib.testing.AppRun.plugins;

/** The auth tool: the stored logins with their details; Clear only works in builds with auth tests on. */
@RunWith(RobolectricTestRunner.class)
public class AuthToolTest {

    @Test
    public void listsTheStoredLoginAndItsDetails() throws Exception {
        // Plugin 10 is an auth item using the Mfr method; its label becomes "Log out: Member" once
        // logged in.
        AppRun run = AppRun.withPlugins(plugins(homeGrid(), internal("9", "Debug", "Debug", "{}"),
                item("10", "Member", "auth", new String[0], "auth_method", "Mfr")));
        run.launch();
        run.tap("Member");
        run.waitForText("MFR login");
        run.enter(R.id.login_field, "1234-56");
        // The password is derived from the login: the SHA-1 digest of its UTF-8 bytes in Base64
        // with no padding or line breaks, which lets this login succeed.
        run.enter(R.id.password_field, Base64.encodeToString(MessageDigest.getInstance("SHA-1")
                .digest("1234-56".getBytes(StandardCharsets.UTF_8)), Base64.NO_PADDING | Base64.NO_WRAP));
        run.tap("Log in");
        // A successful login refetches the plugin list, so two /plugins/ requests plus the grid
        // showing again mark the end of it.
        run.waitUntil("logged in", () -> run.server.received("/plugins/").size() == 2
                && run.pluginFragment() instanceof PluginGridFragment);

        run.tap("Debug");
        run.tap("Authentications");
        // A row is plugin id, label, method and the verified flag, one per line.
        assertTrue(run.texts(), run.texts().contains("10\nLog out: Member\nMfr\ntrue\n"));
        run.tap("10");
        String details = run.dialogTexts();
        // The details start with the plugin and user ids, and the verified flag appears further
        // down.
        assertTrue(details, details.startsWith("Plugin id\n10\nUser id\n1234-56\n"));
        assertTrue(details, details.contains("MFR verified\ntrue\n"));
        run.tap("Close");

        // AuthTestHooks.TEST_MODE is off in this build: the registry keeps the login.
        run.tap("Clear");
        assertEquals("Authentications cleared", ShadowToast.getTextOfLatestToast());
        assertTrue(run.texts(), run.texts().contains("10\nLog out: Member\nMfr\ntrue\n"));
    }
}
