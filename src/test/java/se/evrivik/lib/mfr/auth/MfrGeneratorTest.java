/*
 * Opens the MfrAuthGen plugin, whose login field is pre-filled, and generates a password. It reads
 * the password from the plugin's view. It then enters that login and password in the MFR login of
 * auth plugin 10. The test passes once the grid is back and the module manager holds auth data for
 * plugin 10.
 */
package se.evrivik.lib.mfr.auth;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.messenger.PluginGridFragment;
import se.evrivik.lib.mfr.R;
import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.item;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class MfrGeneratorTest {

    /** The generator makes, for the pre-filled login, the password that the MFR login accepts. */
    @Test
    public void generatesThePasswordTheMfrLoginAccepts() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("30", "Password generator", "MfrAuthGen", "{\"default_text\":\"guest-7\"}"),
                item("10", "Member", "auth", new String[0], "auth_method", "Mfr")));
        run.launch();
        run.tap("Password generator");
        run.waitForText("guest-7");
        run.tap("Generate");
        String password = text(run, R.id.password_field);
        // Only a non-empty password is checked here; the login below is what proves it right.
        assertTrue(password.length() > 0);
        run.pressBack();

        run.tap("Member");
        run.waitForText("MFR login");
        run.enter(R.id.login_field, "guest-7");
        run.enter(R.id.password_field, password);
        run.tap("Log in");
        run.waitUntil("logged in", () -> run.pluginFragment() instanceof PluginGridFragment
                && run.app.getModuleManager().getAuthData("10") != null);
    }

    /**
     * Reads from the current plugin fragment's view, so it finds only fields of the plugin shown.
     */
    private static String text(AppRun run, int id) {
        return ((TextView) run.pluginFragment().getView().findViewById(id)).getText().toString();
    }
}
