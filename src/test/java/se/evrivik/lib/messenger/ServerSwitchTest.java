/*
 * Starts a second server holding a small plugin list under a new company name, and gives the first
 * server a Config plugin that points at it. Tapping Switch must unregister the device on the old
 * server and register it on the new one. It must also set the app's server host and client id, and
 * show the new list on the home grid with the old plugins gone. Both servers are stopped at the
 * end.
 */
package se.evrivik.lib.messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import se.evrivik.lib.testing.AppRun;
import stub.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/** Job 5: the Config plugin switches server and company; the app reloads from the new server and reopens home. */
@RunWith(RobolectricTestRunner.class)
public class ServerSwitchTest {

    @Test
    public void configPluginSwitchesServerAndReopensHome() throws Exception {
        StandInServer other = StandInServer.start(Files.createTempDirectory("mfr-other"));
        // The list path carries the company name, as the default list is served from
        // plugins/demo.json.
        other.put("plugins/acme.json", plugins(homeGrid(), internal("7", "Acme news", "About", "{}")));
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("2", "About us", "About", "{}", "\"list_index\":1"),
                internal("3", "Switch", "Config",
                        "{\"server_url\":\"" + other.url() + "\",\"company_name\":\"acme\"}", "\"list_index\":2")));
        run.launch();
        run.waitForText("Switch");
        run.tap("OK");              // Google Play services' error dialog (there are none here) covers the screen
        run.tap("Switch");
        run.waitForText("Acme news");
        assertFalse(run.texts().contains("About us"));
        assertTrue(run.pluginFragment() instanceof PluginGridFragment);
        // One request each: the switch unregisters once from the old server and registers once
        // with the new one.
        assertEquals(1, run.server.received("/device/unregister").size());
        assertEquals(1, other.received("/device/register").size());
        assertEquals(other.url(), run.app.getServerHost());
        assertEquals("acme", run.app.getClientId());
        run.stop();
        other.stop();
    }
}
