package se.evrivik.lib.messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;
import stub.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/** Job 1: the cold start registers the device, loads the plugins, opens the home Grid and the start screen over it. */
@RunWith(RobolectricTestRunner.class)
public class ColdStartTest {

    @Test
    public void registersLoadsPluginsShowsTheHomeGridAndTheStartScreenOverIt() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("2", "About us", "About", "{\"items\":[{\"header\":\"Welcome\",\"data\":\"Hello\"}]}",
                        "\"list_index\":1", "\"start_screen\":1"),
                internal("3", "Settings", "Settings", "{}", "\"list_index\":2")));
        run.launch();
        run.waitForText("Welcome");
        assertTrue(run.pluginFragment() instanceof AboutFragment);
        assertEquals(1, run.server.received("/device/register").size());
        assertEquals(1, run.server.received("/plugins/demo.json").size());
        StandInServer.Request load = run.server.received("/plugins/demo.json").get(0);
        assertEquals("demo", load.headers.get("se-evrivik-company-name"));
        assertTrue(load.headers.get("cookie").startsWith("DEVICE_TOKEN="));   // given at the registration

        run.tap("OK");              // Google Play services' error dialog (there are none here) covers the screen
        run.pressBack();
        run.waitForText("Settings");
        assertTrue(run.texts().contains("About us"));
        assertTrue(run.pluginFragment() instanceof PluginGridFragment);
        run.stop();
    }
}
