/*
 * Listener for the device unregistration task that MfrConfigManager.applyConfig schedules through
 * runSyncTasks. On success it switches the store's prefix to the new server and company, writes
 * the new server URL, company name and build type, and then starts the config tasks. On failure it
 * only logs, and nothing is stored.
 */
package se.evrivik.lib.messenger;

import android.content.Context;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.task.Task;

class DeviceRegistrationCallback implements Task.TaskListener {
    final MfrConfigManager.BuildType buildType;

    final String companyName;

    final MfrConfigManager.ConfigChange config;

    final Context context;

    final MfrConfigManager manager;

    final String serverBaseUrl;

    DeviceRegistrationCallback(MfrConfigManager managerx, String serverBaseUrlx, String companyNamex, MfrConfigManager.BuildType buildTypex, Context contextx, MfrConfigManager.ConfigChange configx) {
        manager = managerx;
        serverBaseUrl = serverBaseUrlx;
        companyName = companyNamex;
        buildType = buildTypex;
        context = contextx;
        config = configx;
    }

    @Override
    public void onFailure() {
        // The stored values stay the old ones here, so a later applyConfig with the same new
        // values is not skipped as unchanged.
        Logger.info("Device unregistration failed!");
    }

    @Override
    public void onSuccess() {
        manager.store.setCurrentPrefix(serverBaseUrl, companyName);
        manager.store.putString("se.lib.evrivik.mfr.MfrConfig.ServerBaseUrl", serverBaseUrl);
        manager.store.putString("se.lib.evrivik.mfr.MfrConfig.CompanyName", companyName);
        manager.store.putString("se.lib.evrivik.mfr.MfrConfig.BuildType", buildType.name());
        // The config tasks start only after the new values are written, so getServerBaseUrl and
        // getCompanyName already return them.
        manager.runConfigTasks(context, config);
    }
}
