/*
 * Task that runs once its preference and settings resources are ready. It reloads the AuthRegistry
 * from storage and gathers the stored AuthData for every stored id. It then hands the array to a
 * LogoutReportTask, which reports each one to the server and completes this task afterwards.
 */
package se.evrivik.lib.mfr.auth;

import android.content.Context;

import java.util.ArrayList;

import se.evrivik.lib.common.task.Resource;
import se.evrivik.lib.common.task.Task;
import se.evrivik.lib.messenger.DefaultPreferences;
import se.evrivik.lib.messenger.DefaultSettings;
import se.evrivik.lib.messenger.MfrApplication;

/**
 * Reloads the stored auth data and reports each stored auth to the server
 * once the dependencies are ready. Depends on {@link DefaultPreferences} and
 * {@link se.evrivik.lib.messenger.DefaultSettings}.
 */
public class AuthStateRestorer extends Task
{
    private final Context context;

    public AuthStateRestorer(Context context)
    {
        this.context = context;
        // The task waits on both DefaultPreferences and DefaultSettings before onDependenciesReady
        // runs.
        setDependencies(new Resource[]{DefaultPreferences.getInstance()});
        setDependency(DefaultSettings.getInstance());
    }

    private void restoreAuthData(ArrayList<AuthData> existingAuthData)
    {
        LogoutReportTask task = new LogoutReportTask(this);
        AuthData[] newInstances = new AuthData[existingAuthData.size()];
        task.execute(existingAuthData.toArray(newInstances));
    }

    @Override
    public void onDependenciesReady()
    {
        final ArrayList<AuthData> existingAuthData = new ArrayList<>();
        MfrApplication app = MfrApplication.getInstance();
        AuthRegistry authRegistry = app.getModuleManager();
        // The reload comes first, so getAuthData below returns what is now in storage rather than
        // stale cached entries.
        authRegistry.reload();
        for (String authId : AuthStorage.listAuthIds(context))
        {
            AuthData authData = authRegistry.getAuthData(authId);
            existingAuthData.add(authData);
        }
        restoreAuthData(existingAuthData);
    }
}
