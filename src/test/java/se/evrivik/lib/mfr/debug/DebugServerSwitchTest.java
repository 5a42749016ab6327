/*
 * Starts a second server serving its own plugin list, routes the JVM's HTTP traffic to it through
 * the proxy properties, and switches servers from the Debug screen. It checks that the app's host
 * becomes the debug URL and that the first server got one unregister. The Host header of the new
 * registration names the debug host, and the button then offers the live server.
 */
package se.evrivik.lib.mfr.debug;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import se.evrivik.lib.mfr.R;
import se.evrivik.lib.testing.AppRun;
import stub.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/**
 * Switching to the debug server: the app leaves its server and registers with the one mfr_server_base_url_debug
 * names. That host is reached through this JVM's HTTP proxy setting, which points at a second stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugServerSwitchTest {

    /**
     * The proxy properties are JVM-wide, so they are cleared after every test, passed or failed,
     * to keep later tests from reaching the second server.
     */
    @After
    public void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void switchesToTheDebugServer() throws Exception {
        // Test news exists only in this server's list, so its appearance proves the switch went
        // through.
        StandInServer debugServer = StandInServer.start(Files.createTempDirectory("mfr-debug"));
        debugServer.put("plugins/demo.json", plugins(homeGrid(), internal("9", "Debug", "Debug", "{}"),
                internal("7", "Test news", "About", "{}")));
        System.setProperty("http.proxyHost", "localhost");
        // The greedy ".*:" strips up to the last colon, leaving the port: a URL ending in :4711
        // gives 4711.
        System.setProperty("http.proxyPort", debugServer.url().replaceFirst(".*:", ""));
        AppRun run = AppRun.withPlugins(plugins(homeGrid(), internal("9", "Debug", "Debug", "{}")));
        run.launch();
        run.tap("Debug");
        run.tap("Use test server");
        run.waitForText("Test news");

        String debugUrl = run.app.getString(R.string.mfr_server_base_url_debug);
        assertEquals(debugUrl, run.app.getServerHost());
        // Exactly one unregister, sent to the server being left.
        assertEquals(1, run.server.received("/device/unregister").size());
        assertEquals(debugUrl.replaceFirst("^http://", ""),
                debugServer.received("/device/register").get(0).headers.get("host"));
        run.tap("Debug");
        // After the switch, the button offers the way back.
        assertTrue(run.texts(), run.texts().contains(debugUrl + "\nUse live server\n"));
        // Both servers are stopped; the proxy settings go in clearProxy.
        run.stop();
        debugServer.stop();
    }
}
