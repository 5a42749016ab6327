/*
 * Listener for the auth restore task that MfrConfigManager.runConfigTasks schedules: on success it
 * adds the ConfigChange to the manager's listeners dispatcher, and on failure it only logs.
 */
package se.evrivik.lib.messenger;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.task.Task;

class AuthRegistrationCallback implements Task.TaskListener {
    final MfrConfigManager.ConfigChange config;

    final MfrConfigManager manager;

    AuthRegistrationCallback(MfrConfigManager managerx, MfrConfigManager.ConfigChange configx) {
        manager = managerx;
        config = configx;
    }

    @Override
    public void onFailure() {
        Logger.info("Auth registration failed!");
    }

    @Override
    public void onSuccess() {
        manager.listeners.add(config);
    }
}
