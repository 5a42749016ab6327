/*
 * Serves three MFR auth plugins, an AuthList plugin for their category and an About plugin locked
 * by two of them. Tapping the locked plugin must show a chooser of only those two. Logging in
 * through one of them must open the plugin. The Accounts list then shows every auth plugin, with
 * Log out for the one in use.
 */
package se.evrivik.lib.mfr.auth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.messenger.AboutFragment;
import se.evrivik.lib.messenger.PluginGridFragment;
import se.evrivik.lib.mfr.R;
import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.item;
import static se.evrivik.lib.testing.AppRun.locked;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class AuthListTest {

    /** The auth list shows the auth plugins; a plugin locked by two of them opens it as a chooser of those two. */
    @Test
    public void listsTheAuthPluginsAndChoosesOneForAPluginLockedBySeveral() throws Exception {
        // All three auth plugins share this category, which the AuthList plugin lists.
        String[] auth = {"\"category\":\"auth\""};
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                item("10", "Staff", "auth", auth, "auth_method", "Mfr"),
                item("11", "Member", "auth", auth, "auth_method", "Mfr"),
                item("12", "Partner", "auth", auth, "auth_method", "Mfr"),
                internal("30", "Accounts", "AuthList", "{\"category_name\":\"auth\"}"),
                locked(internal("20", "Members area", "About", "{\"items\":[]}"), "10", "11")));
        run.launch();
        run.tap("Members area");
        run.waitForText("Log in: Member");
        assertTrue(run.texts().contains("Log in: Staff"));
        assertFalse(run.texts().contains("Log in: Partner"));
        // Back leaves the chooser straight to the grid.
        run.pressBack();
        assertTrue(run.pluginFragment() instanceof PluginGridFragment);

        run.tap("Members area");
        run.tap("Log in: Member");
        run.waitForText("MFR login");
        run.enter(R.id.login_field, "anna");
        run.enter(R.id.password_field, MfrLoginFragment.encodeBase64("anna"));
        run.tap("Log in");
        run.waitUntil("the members area after the login", () -> run.pluginFragment() instanceof AboutFragment);
        // With the About plugin on top, one back stack entry remains, and the single pressBack
        // below returns to the grid.
        assertEquals(1, run.activity.getSupportFragmentManager().getBackStackEntryCount());
        run.pressBack();

        run.tap("Accounts");
        run.waitForText("Log out: Member");
        // Logged in through Member, it now shows Log out, while Staff and Partner still offer Log
        // in.
        assertTrue(run.texts().contains("Log in: Staff"));
        assertTrue(run.texts().contains("Log in: Partner"));
        // The locked plugin is not of category auth and is not listed.
        assertFalse(run.texts().contains("Members area"));
    }
}
