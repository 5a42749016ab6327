/*
 * Opens the Debug plugin and checks its main screen. It shows the app version, the server URL with
 * its switch button and the name demo, and whether reports and auth tests are on. It also shows
 * the count of plugins as services and one button per tool.
 */
package se.evrivik.lib.mfr.debug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/** The Debug plugin's screen: what the app runs against, the plugin count, and the buttons of its tools. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest {

    @Test
    public void showsTheAppsSettingsAndServices() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("9", "Debug", "Debug", "{}", "\"list_index\":1"),
                internal("2", "About us", "About", "{}", "\"list_index\":2")));
        run.launch();
        run.tap("Debug");
        // Three services: the home grid, Debug and About us; waiting for the text means the count
        // has been filled in.
        run.waitForText("3 services");
        String screen = run.texts();
        assertTrue(screen, screen.contains("MFR 1.0\n"));
        // The URL is the test server's, so the app runs against it; "Use test server" is the
        // switch, since the debug server is not active.
        assertTrue(screen, screen.contains(run.server.url() + "\nUse test server\ndemo\n"));
        assertTrue(screen, screen.contains("Reports enabled: No"));
        assertTrue(screen, screen.contains("Auth tests off"));
        // Each tool's button must be present, even though none is opened here.
        for (String tool : new String[]{"Preferences", "Services", "Cookies", "Cache", "Log", "Authentications",
                "Statistics"}) {
            assertTrue(screen, screen.contains(tool));
        }
    }
}
