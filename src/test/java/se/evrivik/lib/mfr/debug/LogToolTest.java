package se.evrivik.lib.mfr.debug;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/** The log tool: shows the device log and sends it to the plugin's post.url with the plugin's post.params. */
@RunWith(RobolectricTestRunner.class)
public class LogToolTest {

    @Test
    public void sendsTheLogToThePluginsUrl() throws Exception {
        // The plugin list is set after the run is made, because the post URL needs the server's
        // URL.
        AppRun run = AppRun.withPlugins("");
        // %s takes the path, so each plugin posts to its own URL.
        String post = "{\"post\":{\"url\":\"" + run.server.url() + "%s\",\"params\":{\"subject\":\"Crash\",\"ticket\":\"7\"}}}";
        run.server.put("plugins/demo.json", plugins(homeGrid(),
                internal("9", "Debug", "Debug", String.format(post, "/app/message.php"), "\"list_index\":1"),
                internal("8", "Old debug", "Debug", String.format(post, "/gone.php"), "\"list_index\":2")));
        run.launch();
        run.tap("Debug");
        run.tap("Log");
        // No logcat here: the log stays empty (the code logs the error) and the send posts what there is.
        assertTrue(run.pluginFragment() instanceof DebugLogFragment);
        run.tap("Send");
        run.waitUntil("log sent", () -> "Log sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", new String(Files.readAllBytes(run.server.content().resolve("logs/1.txt"))));
        JSONObject fields = new JSONObject(new String(Files.readAllBytes(run.server.content().resolve("logs/1.json"))));
        // "to" is not in post.params; the app adds it. Subject and ticket come from the params.
        assertEquals("dev@mail.example", fields.getString("to"));
        assertEquals("Crash", fields.getString("subject"));
        assertEquals("7", fields.getString("ticket"));
        assertTrue(fields.getString("version"), fields.getString("version").endsWith(", MFR 1.0 (1)"));

        // A URL that doesn't answer {"success":...} is a failed send.
        run.pressBack();
        run.pressBack();
        run.tap("Old debug");
        run.tap("Log");
        run.tap("Send");
        run.waitUntil("send failed", () -> "The log could not be sent".equals(ShadowToast.getTextOfLatestToast()));
        // The request did reach /gone.php once. The failure comes from its answer, not from a
        // missing server.
        assertEquals(1, run.server.received("/gone.php").size());
    }
}
