/*
 * Starts the app with an empty plugin list and waits for the plugins_none text.
 */
package se.evrivik.lib.messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static se.evrivik.lib.testing.AppRun.plugins;

/** Job 1: a configuration without plugins shows plugins_none. */
@RunWith(RobolectricTestRunner.class)
public class EmptyStartTest {

    @Test
    public void showsThatThereAreNoPlugins() throws Exception {
        // plugins() with no arguments gives a configuration with no plugin, not even a home grid.
        AppRun run = AppRun.withPlugins(plugins());
        run.launch();
        run.waitForText(run.app.getString(R.string.plugins_none));
        run.stop();
    }
}
