package se.evrivik.lib.mfr.statistics;

import android.content.Context;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.PrefixedPreferences;

/**
 * Tracks how much time is spent in the app and in plugins and reports it as statistics events.
 */
public class StatisticsHelper {

    /**
     * Shared instance.
     */
    private static StatisticsHelper instance;

    /**
     * Key for time stamp of when activity was stopped
     */
    private final static String PREF_STOPPED_TIME = "StatisticsHelperStoppedTime";

    /**
     * Key for stop watch JSON array
     */
    private final static String PREF_STOP_WATCHS = "StatisticsHelperStopWatches";

    /**
     * Id of stop watch for spent time in application
     */
    private static String APP_STATS_ID   = "AppStatsId";

    /**
     * Stop watches accessible by ID
     */
    private final HashMap<String, StopWatch> stopWatches = new HashMap<>();

    /**
     * Persistent store for saved state.
     */
    private PrefixedPreferences settings;

    /**
     * Seconds before application is considered closed on resume.
     */
    private int thresholdSeconds = 15;

    /**
     * Access the singleton instance of this class.
     *
     * @param context Application or activity context.
     */
    public static StatisticsHelper getInstance(Context context) {

        // The first caller's context creates the instance. Later calls ignore their context. There
        // is no locking, so this relies on being called from one thread.
        if(instance == null )
        	instance = new StatisticsHelper(context);
        
        return instance;
    }

    /**
     * Create instance.
     *
     * @param context Application or activity context.
     */
    private StatisticsHelper(Context context) {

        // The application context must be a MfrApplication, or the cast throws ClassCastException.
        this.settings = ((MfrApplication) context.getApplicationContext()).getPreferences();

    }

    /**
     * Restore application state after launch.
     *
     * @param coldStart If specified then cold-start conditions will always applies and all pending
     *                  counters will be reported.
     *
     * @return True if no saved state was resumed.
     */
    private boolean restoreState(boolean coldStart) {

        String json;
        boolean storeState;
        long currentTime;
        long lastStopped;

        currentTime = System.currentTimeMillis();
        // A value of 0 means no saved state, because clearSavedState removes this key.
        lastStopped = settings.getLong(PREF_STOPPED_TIME, 0);
        storeState = true;

        /*
         * May be called when no saved state exists.
         */
        if (lastStopped != 0) {
            // Clear any existing stop watches.
            stopWatches.clear();
            // Restore stop watches.
            json = settings.getString(PREF_STOP_WATCHS, null);
            // A missing array leaves the map empty after the clear above.
            if (json != null) {
                try {
                    // If parsing fails partway through, watches read before the error stay in the
                    // map.
                    JSONArray array = new JSONArray(json);
                    for (int i = 0; i< array.length(); i++) {
                        StopWatch sw = new StopWatch(array.getJSONObject(i));
                        stopWatches.put(sw.getId(), sw);
                    }
                } catch (JSONException e) {
                    Logger.warn("Error restoring stop watches from JSON", e);
                }
            }
            // Did we time out ?
            storeState = coldStart || isOverThreshold(currentTime, lastStopped);
            if (storeState) {
                // A cold start reports and drops every watch. A timeout reports and drops only app
                // stats; plugin watches stay loaded with their saved start times.
                if(coldStart)
                    // Report all pending counters on cold start.
                    flushAll();
                else {
                    flushAppStats();
                    stopWatches.remove(APP_STATS_ID);
                }
                // Remove saved state.
                clearSavedState();
            }
        }
        // Also true when no saved state existed at all.
        return storeState;
    }

    /**
     * Remove application state
     */
    private void clearSavedState() {
        settings.remove(PREF_STOPPED_TIME);
        settings.remove(PREF_STOP_WATCHS);
    }

    /**
     * Report specified stop watch but don't remove it.
     * @param id ID of stop watch to report.
     */
    private void flushStopWatch(String id) {
        StopWatch stopWatch = stopWatches.get(id);
        //pause watch
        if(stopWatch != null) {
            // Pause first so any running time is included in the reported seconds. A repeated
            // pause adds nothing.
            stopWatch.pause();
            //Send to report
            StatsEvents.closePlugin(id, stopWatch.getAccSeconds());
        }
    }

    /**
     * Report all stop watches, app stats last, and clear them.
     */
    private void flushAll() {
        // App stats are skipped here so they are reported last.
        for(String id : stopWatches.keySet()) {
            if(!APP_STATS_ID.equals(id))
                flushStopWatch(id);
        }
        flushAppStats();
        stopWatches.clear();
    }

    /**
     * Resume stop watch
     */
    public void resumeStopWatch(String id) {
        StopWatch stopWatch;
        stopWatch = stopWatches.get(id);
        if (stopWatch == null){
            // Watches are created on first resume.
            stopWatch = new StopWatch(id);
            stopWatches.put(id, stopWatch);
        }
        if(StatisticsTracker.DEBUG )
            Logger.debug("StopWatch resuming, id=" + id + ", accSeconds=" + stopWatch.getAccSeconds());
        // start() overwrites the start time, so resuming a watch that is already running drops the
        // time since its previous start.
        stopWatch.start();
    }

    /**
     * Stop watch and report app stats
     */
    private void flushAppStats() {
        StopWatch appStatsWatch = stopWatches.get(APP_STATS_ID);
        if(appStatsWatch != null) {
            appStatsWatch.pause();
            StatsEvents.closeApp(appStatsWatch.getAccSeconds());
        }
    }

    /**
     * Clear the loaded stop watches but keep app stats in map.
     */
    public void clearExceptAppStats() {
        StopWatch stopWatch = stopWatches.get(APP_STATS_ID);
        // The app stats watch object survives, including its accumulated seconds.
        stopWatches.clear();
        if(stopWatch != null)
            stopWatches.put(APP_STATS_ID, stopWatch);
    }

    /**
     * Test if more than the threshold has passed since the last stop.
     *
     * @param timeNow           Currently system time
     * @param lastStopped  Time to compare with
     *
     * @return True if the threshold is exceeded.
     */
    private boolean isOverThreshold(long timeNow, long lastStopped) {

        long elapsedTime;
        long elapsedSeconds;

        elapsedTime = timeNow - lastStopped;
        // The conversion truncates: 15999 ms becomes 15 s. If the clock moved backwards, the
        // elapsed time is negative and the threshold is never exceeded.
        elapsedSeconds = TimeUnit.SECONDS.convert(elapsedTime, TimeUnit.MILLISECONDS);

        return elapsedSeconds > thresholdSeconds;
    }

    /**
     * Called by app when it start up.
     *
     * @param coldStart If specified then cold-start conditions will always applies and all pending
     *                  counters will be reported.
     *
     * @return True if no saved state was resumed.
     */
    public boolean start(boolean coldStart) {

        //persisted stop watches are always loaded before app stats
        boolean stateStored = restoreState(coldStart);
        // Resumed after the restore. A restored app stats watch was paused when saved, so time
        // spent stopped is not counted. After a timeout it starts again from zero.
        resumeStopWatch(APP_STATS_ID);

        return stateStored;
    }

    /**
     * Report specified stop watch and remove it from map.
     * @param id ID of stop watch to remove.
     */
    public void removeStopWatch(String id) {
        flushStopWatch(id);
        // Flush before removing, because the flush looks the watch up by id.
        stopWatches.remove(id);
    }

    /**
     * Called by app when it stops.
     */
    public void persistState() {
        // Only app stats are paused. Other watches are saved with their running start time.
        pauseStopWatch(APP_STATS_ID);
        settings.putLong(PREF_STOPPED_TIME, System.currentTimeMillis());

        // If conversion fails, this empty array is stored, so all saved watches are lost.
        JSONArray jArray = new JSONArray();
        try {
            jArray = StopWatch.toJsonArray(stopWatches.values());
        } catch (JSONException e) {
            Logger.warn("Error storing stop watches to JSON", e);
        }
        settings.putString(PREF_STOP_WATCHS, jArray.toString());
    }

    /**
     * Pause stop watch and add spent time to accumulated seconds.
     */
    public void pauseStopWatch(String id) {
        StopWatch stopWatch = stopWatches.get(id);
        if(stopWatch != null) {
            stopWatch.pause();
            if(StatisticsTracker.DEBUG )
                Logger.debug("StopWatch pausing, id=" + id + ", accSeconds=" + stopWatch.getAccSeconds());
        }
    }

    /**
     * Counts seconds
     *
     */
    private static class StopWatch {

        /**
         * Time started
         */
        private long startedTime;

        /**
         * Accumulated spent time
         */
        private int accSeconds;
        private String id;

        /**
         * Throws JSONException if any of the three keys is missing or of the wrong type.
         */
        public StopWatch(JSONObject objectfromArrayAt) throws JSONException {
            id          = objectfromArrayAt.getString("id");
            accSeconds  = objectfromArrayAt.getInt("accSeconds");
            startedTime = objectfromArrayAt.getLong("startedTime");

        }

        public int getAccSeconds() {
            return accSeconds;
        }

        public String getId() {
            return id;
        }

        /**
         * Create watch with given ID.
         * @param id ID of stop watch.
         */
        public StopWatch(String id) {
            this.id = id;
        }

        /**
         * Start stop watch.
         */
        public void start() {
            startedTime = System.currentTimeMillis();
        }

        /**
         * Calculate spent time and set watch to min time;
         */
        public void pause() {
            // Long.MIN_VALUE marks a paused watch, which makes repeated pauses harmless.
            if(startedTime != Long.MIN_VALUE) {
                long stopTime = System.currentTimeMillis();
                long spentMs = stopTime - startedTime;
                // Each pause truncates to whole seconds, so 2999 ms adds 2 s and the remaining
                // fraction is dropped.
                accSeconds += TimeUnit.SECONDS.convert(spentMs, TimeUnit.MILLISECONDS);
                startedTime = Long.MIN_VALUE;
            }
        }

        /**
         * Populate store with properties of this object.
         *
         * @throws org.json.JSONException
         */
        public JSONObject toJson() throws JSONException {

            JSONObject store;

            store = new JSONObject();
            store.put("id", id);
            store.put("accSeconds", accSeconds);
            // A paused watch is saved as Long.MIN_VALUE, so it stays paused after restore.
            store.put("startedTime", startedTime);

            return store;
        }

        /**
         * Create JSON array from a number of stop watches
         * @param stopWatches       Stop watches to save state of
         * 
         * @return JSON array with state of stop watches.
         * @throws JSONException If any stop watch fails to convert to JSON.
         */
        public static JSONArray toJsonArray(Collection<StopWatch> stopWatches) throws JSONException {
            JSONArray jArr = new JSONArray();
            for(StopWatch stopWatch : stopWatches) {
                jArr.put(stopWatch.toJson());
            }
            return jArr;
        }
    }
}
