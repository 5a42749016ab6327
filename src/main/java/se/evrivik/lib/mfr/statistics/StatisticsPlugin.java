package se.evrivik.lib.mfr.statistics;

import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.mfr.plugin.InternalPlugin;
import se.evrivik.lib.mfr.plugin.Plugin;

/**
 * Plugin that configures the statistics tracker from its parameters.
 */
public class StatisticsPlugin extends InternalPlugin {

    private int maxEventCount;
    private long maxEventAge;

    /**
     * Create plugin.
     */
    public StatisticsPlugin() {

    }

    /**
     * Synchronize plugin parameters with statistics tracker.
     */
    private void pushSettings() {

        StatisticsTracker tracker; // Tracker storing raw statistics

        tracker = getApplication().getStatisticsTracker();
        // Called after the plugin is added and after a successful update, so the tracker always
        // gets the latest parsed values.
        tracker.setSendingEnabled(reportsEnabled);
        tracker.setMaxEvents(maxEventCount);
        tracker.setMaxEventAge(maxEventAge);
    }

    /**
     * @return Current plugin application instance.
     */
    private static MfrApplication getApplication() {

        return MfrApplication.getInstance();
    }

    @Override
    public void onAdded() {

        super.onAdded();
        pushSettings();
    }

    @Override
    public boolean isLaunchable() {

        return false;
    }

    @Override
    public PluginFragment<?> createFragment() {

        return null;
    }

    @Override
    public boolean isActive() {

        return false;
    }

    @Override
    public boolean isShownInMenu() {

        return false;
    }

    @Override
    public void onRemoved() {

        // Only sending is turned off. The event limits stay as last pushed.
        getApplication().getStatisticsTracker().setSendingEnabled(false);
    }

    /**
     * Update with a newly loaded version.
     *
     * @param plugin Newly loaded plugin.
     *
     * @return True if updated
     */
    @Override
    public boolean updateFrom(Plugin plugin) {

        boolean updated;

        updated = super.updateFrom(plugin);
        // Settings are pushed only when the update actually changed the plugin.
        if (updated)
            pushSettings();

        return updated;
    }

    @Override
    public boolean hasUserInterface() {

        return false;
    }

    @Override
    public void setParams(String params) {

        super.setParams(params);
        // Defaults are reset on every call, so values from earlier params never linger.
        reportsEnabled = true;
        maxEventCount = 100;
        // The age is in milliseconds. The default is one day, 86400000 ms.
        maxEventAge = DateUtils.DAY_IN_MILLIS;
        if (!TextUtils.isEmpty(params)) {
            try {
                // Parse optional report settings.
                JSONObject json = new JSONObject(params);
                // Any non-zero integer enables reports. A non-numeric value throws and is caught
                // below.
                if (json.has("reports_enabled"))
                    reportsEnabled = json.getInt("reports_enabled") != 0;
                // optInt falls back to 100 when the key is missing or not numeric.
                maxEventCount = json.optInt("max_event_count_before_report", 100);
                maxEventAge = json.optLong("max_event_age_before_report",
                        DateUtils.DAY_IN_MILLIS);
            } catch (Exception e) {
                // Fields assigned before the error keep their parsed values. The rest keep the
                // defaults set above. Invalid JSON leaves every default.
                Logger.error("Plugin " + getId() + " could not parse parameters: " + params, e);
            }
        }
    }

    /**
     * True if reports are allowed to be sent.
     */
    private boolean reportsEnabled;

    /**
     * Create and populate with plugin values.
     *
     * @param store     JSON holding the plugin values.
     */
    public StatisticsPlugin(JSONObject store, Uri baseUri) throws JSONException {

        super(store, baseUri);

    }
}
