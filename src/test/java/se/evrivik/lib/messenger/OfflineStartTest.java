/*
 * Launches once with the server up so the plugin list is fetched, then destroys the activity and
 * stops the server. It launches again and expects the same plugins on the home grid.
 */
package se.evrivik.lib.messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/** Job 2: the second start, with the server down, shows the plugin list from the app's cache. */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {

    @Test
    public void secondStartWithServerDownShowsCachedPlugins() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("2", "About us", "About", "{}", "\"list_index\":1"),
                internal("3", "Settings", "Settings", "{}", "\"list_index\":2")));
        run.launch();
        run.waitForText("About us");
        // The activity is torn down before the server stops, so the second launch cannot reach the
        // server.
        run.controller.pause().stop().destroy();
        run.stop();

        run.launch();
        run.waitForText("Settings");
        assertTrue(run.texts().contains("About us"));
        // The screen shown is the home grid rather than an error screen.
        assertTrue(run.pluginFragment() instanceof PluginGridFragment);
    }
}
