/*
 * Drives the app's StatisticsTracker directly after the device registration has completed. The
 * test adds events with chosen times and limits, then asks for pending reports, checking whether
 * each call was ignored, sent or deleted and what the server received. It covers sending by event
 * count, sending by event age, and dropping when sending is off.
 */
package se.evrivik.lib.mfr.statistics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.evrivik.lib.common.task.TaskManager;
import se.evrivik.lib.messenger.DefaultPreferences;
import se.evrivik.lib.messenger.FeedSyncController;
import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.mfr.statistics.StatisticsTracker.ResultListener.ResultCode;
import static se.evrivik.lib.testing.AppRun.plugins;

/** How the statistics tracker bundles its kept events into reports, and when it sends or drops them. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTrackerTest {

    @Test
    public void eventsAreBundledByCountAndAgeAndDroppedWhenReportsAreOff() throws Exception {
        AppRun run = AppRun.withPlugins(plugins());
        // Reports are held until the device is registered, so the feed sync is run and awaited
        // first.
        TaskManager.getInstance().schedule(new FeedSyncController(run.app));   // reports wait for the registration
        run.waitUntil("the device registered", () -> DefaultPreferences.getInstance().isComplete());
        StatisticsTracker stats = run.app.getStatisticsTracker();
        long now = System.currentTimeMillis();

        stats.setSendingEnabled(true);
        // With the limit at 3, two kept events are not enough for a report, so the send is
        // IGNORED; the third event makes it due.
        stats.setMaxEvents(3);
        stats.addEvent(null, "start_app", "normal", "portrait", now - 3000, null);
        stats.addEvent("2", "start_plugin", "plugin_grid", "portrait", now - 2000, null);
        assertEquals(ResultCode.IGNORED, send(run, stats));
        StatisticsTracker.EventArgs args = new StatisticsTracker.EventArgs();
        args.putInt("spent_seconds", 5);
        // This event has a null origin and args; the report omits the origin key, nests the args
        // and keeps the given time.
        stats.addEvent("2", "close_plugin", null, "landscape", now - 1000, args);
        assertEquals(ResultCode.SENT, send(run, stats));
        JSONObject report = new JSONObject(run.server.received("/statistics/report").get(0).text());
        JSONArray events = report.getJSONArray("stats");
        assertEquals(3, events.length());
        assertEquals("start_app", events.getJSONObject(0).getString("name"));
        assertEquals("plugin_grid", events.getJSONObject(1).getString("origin"));
        JSONObject close = events.getJSONObject(2);
        assertEquals("2", close.getString("plugin_id"));
        assertFalse(close.has("origin"));
        assertEquals(5, close.getJSONObject("args").getInt("spent_seconds"));
        assertEquals(now - 1000, close.getLong("time"));

        // One event older than the maximum age is reason enough for a report.
        stats.setMaxEvents(100);
        stats.setMaxEventAge(60000);
        stats.addEvent(null, "start_app", "resume", "portrait", now - 120000, null);
        assertEquals(ResultCode.SENT, send(run, stats));
        JSONObject second = new JSONObject(run.server.received("/statistics/report").get(1).text());
        // The earlier three events were already sent, so this report holds only the new one, and
        // its seq is higher.
        assertEquals(1, second.getJSONArray("stats").length());
        assertTrue(second.getLong("seq") > report.getLong("seq"));

        // With reports off, a due report is dropped, not sent.
        stats.setSendingEnabled(false);
        stats.addEvent(null, "start_app", "resume", "portrait", now - 120000, null);
        assertEquals(ResultCode.DELETED, send(run, stats));
        assertTrue(stats.getUnreportedEvents().isEmpty());
        assertEquals(2, run.server.received("/statistics/report").size());
        run.stop();
    }

    /**
     * Collects the listener's result codes in a thread-safe list, waits for the first and returns
     * it.
     */
    private static ResultCode send(AppRun run, StatisticsTracker stats) {
        List<ResultCode> results = new CopyOnWriteArrayList<>();
        stats.sendPendingReports(results::add);
        run.waitUntil("the report result", () -> !results.isEmpty());
        return results.get(0);
    }
}
