/*
 * Keeps the server base URL and company name in PrefixedPreferences, over defaults from string
 * resources, and drives the switch from one configuration to another. applyConfig returns early
 * when nothing changes. Otherwise it builds a ConfigChange and runs the sync tasks: statistics
 * send or purge, helper resets, push unregistration and device unregistration. When that
 * unregistration succeeds, DeviceRegistrationCallback stores the new values and calls
 * runConfigTasks. runConfigTasks resets preferences and schedules feed sync, auth restore and push
 * registration, and the auth restore's success adds the ConfigChange to listeners. syncConfig is
 * the check against the resource defaults.
 */
package se.evrivik.lib.messenger;

import android.content.Context;

import se.evrivik.lib.common.task.Resource;
import se.evrivik.lib.common.task.Task;
import se.evrivik.lib.common.task.TaskManager;
import se.evrivik.lib.mfr.auth.AuthStateRestorer;
import se.evrivik.lib.mfr.statistics.StatisticsHelper;
import se.evrivik.lib.mfr.statistics.StatisticsTracker;

public class MfrConfigManager {
    /**
     * Also written by DeviceRegistrationCallback, which stores the new configuration through it.
     */
    final PrefixedPreferences store;

    /**
     * Receives a ConfigChange only after the auth restore task for that change succeeds.
     */
    final common.event.core.dispatch.Dispatcher<ConfigChange> listeners = new common.event.core.dispatch.Dispatcher<>();

    public MfrConfigManager(PrefixedPreferences store) {
        this.store = store;
    }

    private String defaultCompanyName(Context context) {
        return context.getString(R.string.mfr_company_name);
    }

    private String defaultServerBaseUrl(Context context) {
        return context.getString(R.string.mfr_server_base_url);
    }

    /**
     * A stored value wins; the resource default is used only when no value is stored under the
     * key.
     */
    public String getServerBaseUrl(Context context) {
        String url = defaultServerBaseUrl(context);
        url = store.getString("se.lib.evrivik.mfr.MfrConfig.ServerBaseUrl", url);
        return url;
    }

    public String getCompanyName(Context context) {
        String name = defaultCompanyName(context);
        name = store.getString("se.lib.evrivik.mfr.MfrConfig.CompanyName", name);
        return name;
    }

    public boolean syncConfig(Context context) {
        String defaultServerBaseUrl = defaultServerBaseUrl(context);
        String defaultCompanyName = defaultCompanyName(context);
        // When registerPrefix returns true, the defaults are applied through applyConfig and true
        // is returned. applyConfig still does nothing when the stored values already equal the
        // defaults.
        if (store.registerPrefix(defaultServerBaseUrl, defaultCompanyName)) {
            applyConfig(context, defaultServerBaseUrl, defaultCompanyName);
            return true;
        } else {
            String serverBaseUrl = getServerBaseUrl(context);
            String companyName = getCompanyName(context);
            // Stored values equal to the defaults are rewritten together with the build type, so
            // all three keys are present. Values that differ from the defaults are left untouched.
            // Both paths return false.
            if (defaultServerBaseUrl.equals(serverBaseUrl) && defaultCompanyName.equals(companyName)) {
                store.putString("se.lib.evrivik.mfr.MfrConfig.ServerBaseUrl", defaultServerBaseUrl);
                store.putString("se.lib.evrivik.mfr.MfrConfig.CompanyName", defaultCompanyName);
                store.putString("se.lib.evrivik.mfr.MfrConfig.BuildType", currentBuildType().name());
            }
            return false;
        }
    }

    /**
     * Always Release, so each ConfigChange and each stored build type carries Release.
     */
    private BuildType currentBuildType() {
        return BuildType.Release;
    }

    public common.event.core.dispatch.Dispatcher<ConfigChange> getListeners() {
        return listeners;
    }

    protected void runSyncTasks(Context context, Task.TaskListener callback) {
        TaskManager manager = TaskManager.getInstance();
        StatisticsTracker statisticsHelper;
        Resource statisticsResource = new Resource();
        MfrApplication application = (MfrApplication) context.getApplicationContext();
        statisticsHelper = application.getStatisticsTracker();
        // Reports are sent only when the tracker allows sending and the user allows statistics;
        // StatisticsTask then waits on the resource. Otherwise unreported events are deleted,
        // statistics other than app stats are cleared, and the resource is marked complete
        // directly.
        if (statisticsHelper.isSendingEnabled() && DefaultPreferences.getInstance().isStatisticsAllowed()) {
            manager.schedule(new StatisticsTask(statisticsHelper, statisticsResource));
        } else {
            statisticsHelper.deleteUnreportedEvents();
            StatisticsHelper.getInstance(MfrApplication.getInstance()).clearExceptAppStats();
            statisticsResource.markComplete(manager);
        }
        SharedHelperB.getInstance().reset();
        if (MainActivity.isPushEnabled(context)) {
            SharedHelperO.getInstance().reset();
            manager.schedule(FcmUnregistrar.getInstance(context));
        }
        // The caller's callback goes on the device unregistration alone, so the new configuration
        // is applied only after that task succeeds.
        Task unregistration = new DeviceUnregistrar(context, statisticsResource);
        unregistration.setListener(callback);
        manager.schedule(unregistration);
    }

    protected void runConfigTasks(Context context, ConfigChange config) {
        TaskManager taskManager = TaskManager.getInstance();
        // Runs once the new configuration is stored: cached preferences and settings are reset
        // before the feed, auth and push tasks are scheduled.
        DefaultPreferences.getInstance().reset();
        DefaultSettings.getInstance().reset();
        if (MainActivity.isPushEnabled(context))
            SharedHelperN.getInstance().reset();
        taskManager.schedule(new FeedSyncController(context));
        Task auth = new AuthStateRestorer(context);
        auth.setListener(new AuthRegistrationCallback(this, config));
        taskManager.schedule(auth);
        if (MainActivity.isPushEnabled(context))
            taskManager.schedule(FcmDeviceRegistrar.getInstance(context));
    }

    public void applyConfig(Context context, String serverBaseUrl, String companyName) {
        String previousServerBaseUrl = getServerBaseUrl(context);
        String previousCompanyName = getCompanyName(context);
        // Objects.equals also matches two nulls; an unchanged URL and company schedule nothing and
        // create no ConfigChange.
        if (java.util.Objects.equals(previousServerBaseUrl, serverBaseUrl) && java.util.Objects.equals(previousCompanyName, companyName))
            return;
        BuildType buildType = currentBuildType();
        // A missing key reads as Release; a stored name that is not a BuildType constant makes
        // valueOf throw IllegalArgumentException.
        BuildType previousBuildType = BuildType.valueOf(
                store.getString(
                        "se.lib.evrivik.mfr.MfrConfig.BuildType",
                        BuildType.Release.name()));
        ConfigChange config = new ConfigChange(
                previousServerBaseUrl,
                serverBaseUrl,
                previousCompanyName,
                companyName,
                previousBuildType,
                buildType
        );
        // This listener runs after device unregistration and performs the actual switch to the new
        // values.
        Task.TaskListener unregistration = new DeviceRegistrationCallback(
                this, serverBaseUrl, companyName,
                buildType, context, config);
        runSyncTasks(context, unregistration);
    }

    /**
     * Immutable before-and-after record of a configuration switch, handed to the listeners
     * dispatcher after the auth restore succeeds.
     */
    public static class ConfigChange {
        private final String previousServerBaseUrl;

        private final String serverBaseUrl;

        private final String previousCompanyName;

        private final String companyName;

        private final MfrConfigManager.BuildType previousBuildType;

        private final MfrConfigManager.BuildType buildType;

        public ConfigChange(String previousServerBaseUrlx, String serverBaseUrlx, String previousCompanyNamex, String companyNamex, MfrConfigManager.BuildType previousBuildTypex, MfrConfigManager.BuildType buildTypex) {
            previousServerBaseUrl = previousServerBaseUrlx;
            serverBaseUrl = serverBaseUrlx;
            previousCompanyName = previousCompanyNamex;
            companyName = companyNamex;
            previousBuildType = previousBuildTypex;
            buildType = buildTypex;
        }

        public MfrConfigManager.BuildType getBuildType() {
            return buildType;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getServerBaseUrl() {
            return serverBaseUrl;
        }

        public MfrConfigManager.BuildType getPreviousBuildType() {
            return previousBuildType;
        }
    }

    /**
     * Waits on the statistics resource as its dependency and then sends pending reports;
     * StatisticsTaskCallback completes the task once a result arrives.
     */
    static class StatisticsTask extends Task {
        private final StatisticsTracker helper;

        StatisticsTask(StatisticsTracker helperx, Resource resource) {
            helper = helperx;
            setDependency(resource);
        }

        @Override
        protected void onDependenciesReady() {
            helper.sendReportsNow(new StatisticsTaskCallback(this));
        }
    }

    public enum BuildType {
        Debug, Release
    }
}
