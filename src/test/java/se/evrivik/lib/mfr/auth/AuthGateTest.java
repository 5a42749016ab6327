/*
 * Locks a plugin list behind an MFR auth plugin and taps it while logged out. The login opens
 * first. A correct login must report to the server and show the list filled from the list served
 * for logged-in users. Logging out from the list must pop it back to the grid, after which the
 * plugin is blocked again.
 */
package se.evrivik.lib.mfr.auth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.messenger.PluginGridFragment;
import se.evrivik.lib.messenger.PluginListFragment;
import se.evrivik.lib.mfr.R;
import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.item;
import static se.evrivik.lib.testing.AppRun.locked;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class AuthGateTest {

    /**
     * A members' list locked by the MFR login: the login opens first, then the list (which the server fills for
     * logged-in users); logging out from it pops it.
     */
    @Test
    public void opensTheLoginFirstThenThePluginAndPopsItAfterLogout() throws Exception {
        String auth = item("10", "Member", "auth", new String[]{"\"category\":\"members\""}, "auth_method", "Mfr");
        // Plugin 20 is locked by auth plugin 10 and lists the plugins of category "members".
        String members = locked(internal("20", "Members area", "PluginList", "{\"category_name\":\"members\"}"), "10");
        AppRun run = AppRun.withPlugins(plugins(homeGrid(), auth, members));
        // Only this list, served under the logged-in path for plugin 10, contains "Member news",
        // so seeing it proves that the logged-in list was loaded.
        run.server.put("auth/logged-in/10/plugins/demo.json", plugins(homeGrid(), auth, members,
                internal("21", "Member news", "About", "{\"items\":[]}", "\"category\":\"members\"")));
        run.launch();
        run.tap("Members area");
        run.waitForText("MFR login");
        run.enter(R.id.login_field, "anna");
        // The password is derived from the login through MfrLoginFragment.encodeBase64.
        run.enter(R.id.password_field, MfrLoginFragment.encodeBase64("anna"));
        run.tap("Log in");
        run.waitUntil("the members area after the login", () -> run.pluginFragment() instanceof PluginListFragment
                && run.texts().contains("Member news"));
        assertEquals(1, run.server.received("/auth/login").size());

        run.tap("Log out: Member");
        run.waitForText("MFR logout");
        run.tap("Log out");
        run.waitUntil("the members area popped", () -> run.pluginFragment() instanceof PluginGridFragment);
        // The back stack ends empty, so nothing from the locked area stays under the grid.
        assertEquals(0, run.activity.getSupportFragmentManager().getBackStackEntryCount());
        // After logout, plugin 20's auth blocks it again.
        assertFalse(AuthRegistry.hasNoBlockingAuth(run.app.getPluginById("20")));
    }
}
