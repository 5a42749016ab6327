package se.evrivik.lib.mfr.debug;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/** The statistics tool: the events not yet reported; Clear drops them, Send reports them now (reports off or not). */
@RunWith(RobolectricTestRunner.class)
public class StatisticsToolTest {

    @Test
    public void clearsAndSendsTheUnreportedEvents() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(), internal("9", "Debug", "Debug", "{}")));
        run.launch();
        run.tap("Debug");
        run.tap("Statistics");
        // The app start left one unreported event, shown as a numbered row with name, origin and
        // orientation.
        assertTrue(run.texts(), run.texts().contains("1\nstart_app\nnormal\nportrait\n"));
        run.tap("start_app");
        assertTrue(run.dialogTexts(), run.dialogTexts().startsWith("start_app\nnormal\nportrait\n"));
        run.tap("Close");
        // After Clear the list is empty and shows "-"; the events are dropped rather than
        // reported.
        run.tap("Clear");
        assertTrue(run.texts(), run.texts().contains("Debug\n-\nClear\nSend\n"));
        assertTrue(run.server.received("/statistics/report").isEmpty());

        // Leaving Debug and opening it again records a close_plugin and a start_plugin event for
        // plugin 9, which make up the new list.
        run.pressBack();
        run.pressBack();
        run.tap("Debug");
        run.tap("Statistics");
        assertTrue(run.texts(), run.texts().contains("1\n9\nclose_plugin\n"));
        assertTrue(run.texts(), run.texts().contains("2\n9\nstart_plugin\nplugin_grid\n"));
        run.tap("Send");
        // Send empties the list once the report has gone out, so the "-" row marks completion.
        run.waitUntil("report sent", () -> run.texts().contains("Debug\n-\nClear\nSend\n"));
        // The report's stats array keeps the events in the order listed, and plugin events carry
        // their plugin_id.
        JSONArray stats = new JSONObject(run.server.received("/statistics/report").get(0).text()).getJSONArray("stats");
        assertEquals(2, stats.length());
        assertEquals("close_plugin", stats.getJSONObject(0).getString("name"));
        assertEquals("start_plugin", stats.getJSONObject(1).getString("name"));
        assertEquals("9", stats.getJSONObject(1).getString("plugin_id"));
    }
}
