package se.evrivik.lib.mfr.statistics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.testing.AppRun;
import stub.server.StandInServer;

import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/**
 * Job 6: the start and plugin events are kept and reported to the server as the Statistics plugin's parameters say
 * (here: a report as soon as one event waits; due reports go out when a start has stored the plugin list).
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsReportTest {

    @Test
    public void startAndPluginEventsAreReported() throws Exception {
        // max_event_count_before_report 1 makes any single waiting event due for a report.
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("2", "About us", "About", "{}", "\"list_index\":1"),
                internal("9", "Stats", "Statistics", "{\"reports_enabled\":1,\"max_event_count_before_report\":1}",
                        "\"category\":\"\"")));
        // Started by the launcher intent, so the start event's origin is "normal".
        run.launch(AppRun.launcherIntent());
        run.waitForText("About us");
        // Events read as name/origin/plugin_id. The first start goes out at once, as one event is
        // enough.
        run.waitUntil("the start reported", () -> events(run.server).contains("start_app/normal/null"));

        run.tap("OK");              // Google Play services' error dialog (there are none here) covers the screen
        run.tap("About us");
        run.pressBack();
        run.controller.pause().stop().destroy();        // the user closes the app and starts it again
        run.launch(AppRun.launcherIntent());
        // The first run's plugin events go out after this second start has stored the plugin list.
        // Only one of them is waited on; the other two are checked from the same collected list.
        run.waitUntil("the plugin events reported", () -> events(run.server).contains("start_plugin/plugin_grid/2"));
        List<String> events = events(run.server);
        assertTrue(events.toString(), events.contains("start_plugin/home_screen/home"));
        assertTrue(events.toString(), events.contains("close_plugin/null/2"));
        run.stop();
    }

    /** name/origin/plugin_id of every event reported so far. */
    private static List<String> events(StandInServer server) {
        List<String> out = new ArrayList<>();
        for (StandInServer.Request report : server.received("/statistics/report")) {
            try {
                JSONArray stats = new JSONObject(report.text()).getJSONArray("stats");
                for (int i = 0; i < stats.length(); i++) {
                    JSONObject e = stats.getJSONObject(i);
                    // optString gives "null" for an event without origin. isNull is true for a
                    // missing or JSON-null plugin_id.
                    out.add(e.getString("name") + "/" + e.optString("origin", "null") + "/"
                            + (e.isNull("plugin_id") ? "null" : e.getString("plugin_id")));
                }
            } catch (Exception e) {
                // A report that is not JSON with a "stats" array fails the test, with its body as
                // the message.
                throw new AssertionError(report.text(), e);
            }
        }
        return out;
    }
}
