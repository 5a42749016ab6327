/*
 * Serves a LoginStartScreen plugin that is shown at launch and refers to an MFR auth plugin (10)
 * and a register plugin (40). The test follows its register link to the About plugin and back. It
 * then logs in through the popup and the MFR login. It checks that the app returns to the start
 * screen with one login reported, and that "Not now" leaves for the home grid.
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
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.item;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class LoginStartScreenTest {

    /** The start screen offers registering, the login (through the MFR login popup) and dismissing itself. */
    @Test
    public void registersOrLogsInThroughThePopupThenIsDismissed() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                item("10", "Member", "auth", new String[]{"\"category\":\"auth\""}, "auth_method", "Mfr"),
                internal("40", "Register", "About", "{\"items\":[]}", "\"category\":\"auth\""),
                internal("5", "Welcome", "LoginStartScreen", "{\"login_plugin\":\"10\",\"register_plugin\":\"40\"}",
                        "\"category\":\"\"", "\"start_screen\":1")));
        run.launch();
        run.waitForText("No account? Register here");
        assertTrue(run.pluginFragment() instanceof LoginStartScreenFragment);
        run.tap("No account? Register here");
        run.waitUntil("the register plugin", () -> run.pluginFragment() instanceof AboutFragment);
        // Back from the register plugin returns to the start screen, where "Log in" is tapped.
        run.pressBack();

        run.tap("Log in");
        run.waitForText("Log in with your MFR id");
        run.tap("Log in with your MFR id");
        run.waitUntil("the MFR login", () -> run.pluginFragment() instanceof MfrLoginFragment);
        run.enter(R.id.login_field, "anna");
        run.enter(R.id.password_field, MfrLoginFragment.encodeBase64("anna"));
        run.tap("Log in");
        // After the login the app returns to the start screen rather than to the grid.
        run.waitUntil("back on the start screen", () -> run.pluginFragment() instanceof LoginStartScreenFragment);
        assertEquals(1, run.server.received("/auth/login").size());

        run.tap("Not now");
        run.waitUntil("the home screen", () -> run.pluginFragment() instanceof PluginGridFragment);
    }
}
