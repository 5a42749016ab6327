/*
 * Runs the whole app under Robolectric through AppRun. It serves a plugin list with a home grid
 * and two internal plugins, launches the app and taps the About tile. It then checks which
 * fragments fill the plugin, header and footer containers. Finally it presses back and checks that
 * the home screen's fragments are in place again.
 */
package se.evrivik.lib.messenger;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/** Job 3: a home tile opens its plugin with header and footer; back returns to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class TileLaunchTest {

    @Test
    public void tileOpensPluginWithHeaderAndFooterAndBackReturnsHome() throws Exception {
        // The About plugin's only item has the header "Welcome", which is the text the test waits
        // for once the plugin opens. The Settings tile's label is what shows that the home screen
        // is back.
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("2", "About us", "About", "{\"items\":[{\"header\":\"Welcome\",\"data\":\"Hello\"}]}",
                        "\"list_index\":1"),
                internal("3", "Settings", "Settings", "{}", "\"list_index\":2")));
        run.launch();
        run.waitForText("About us");
        run.tap("OK");              // Google Play services' error dialog (there are none here) covers the screen
        run.tap("About us");
        run.waitForText("Welcome");
        assertTrue(run.pluginFragment() instanceof AboutFragment);
        // Header and footer are found by container id, so the checks see whatever fragment the app
        // placed there.
        Fragment header = run.activity.getSupportFragmentManager().findFragmentById(R.id.header_container);
        Fragment footer = run.activity.getSupportFragmentManager().findFragmentById(R.id.footer_container);
        assertEquals(HeaderFragment.class, header.getClass());
        assertEquals(FooterFragment.class, footer.getClass());
        assertTrue(run.texts().contains("About us"));   // the header's title

        run.pressBack();
        run.waitForText("Settings");
        // After back, the home grid fills the plugin container and its own header class replaces
        // HeaderFragment.
        assertTrue(run.pluginFragment() instanceof PluginGridFragment);
        assertTrue(run.activity.getSupportFragmentManager().findFragmentById(R.id.header_container)
                instanceof HomeScreenHeaderFragment);
        run.stop();
    }
}
