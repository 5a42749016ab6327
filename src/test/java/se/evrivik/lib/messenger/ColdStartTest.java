package se.evrivik.lib.messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class ColdStartTest {

    @Test
    public void registersLoadsPluginsAndShowsTheHomeGrid() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("2", "About us", "About", "{\"items\":[]}", "\"list_index\":1"),
                internal("3", "Settings", "Settings", "{}", "\"list_index\":2")));
        run.launch();
        run.waitForText("About us");
        assertTrue(run.texts().contains("Settings"));
        assertEquals(1, run.server.received("/device/register").size());
        assertEquals(1, run.server.received("/plugins/demo.json").size());
        assertTrue(run.pluginFragment() instanceof PluginGridFragment);
    }
}
