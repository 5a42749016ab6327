package se.evrivik.lib.mfr.auth;

import android.text.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.mfr.plugin.Plugin;

/**
 * Manages an internal list of currently logged in plugins and runs registered
 * handlers when auth completes.
 */
public class AuthRegistry
{
    /**
     * One handler may be registered under several ids. removeHandler() drops all of them together.
     */
    private final HashMap<String, AuthListener> handlersById = new HashMap<>();
    /**
     * In-memory copy of the stored auth data keyed by plugin id. setAuthorized() keeps it in step
     * with AuthStorage.
     */
    private final HashMap<String, AuthData> dataById = new HashMap<>();
    private final MfrApplication context;

    /**
     * Creates a new manager
     *
     * @param context The App Context
     */
    public AuthRegistry(final MfrApplication context)
    {
        this.context = context;
        // Loads the stored auth data at once, so lookups work right after construction.
        reload();
    }

    /**
     * Get blocking auth status.
     */
    public static boolean hasNoBlockingAuth(Plugin plugin)
    {
        AuthRegistry registry = MfrApplication.getInstance().getModuleManager();
        List<PluginDescriptor> result = registry.getBlockingAuths(plugin);
        return result.isEmpty();
    }

    private void loadStoredAuth()
    {
        for (String pluginId : AuthStorage.listAuthIds(context))
        {
            AuthData authData = AuthStorage.loadAuthData(context, pluginId);
            dataById.put(pluginId, authData);
            if (AuthTestHooks.TEST_MODE)
            {
                Logger.info("Init " + authData);
            }
        }
    }

    public void reload()
    {
        // Cleared first so ids no longer in storage do not linger.
        dataById.clear();
        loadStoredAuth();
    }

    public List<PluginDescriptor> getBlockingAuths(Plugin plugin)
    {
        List<PluginDescriptor> result = Collections.emptyList();
        List<PluginDescriptor> descriptors = plugin.getLaunchConditions();
        if (descriptors != null && !descriptors.isEmpty())
        {
            result = descriptors;
            for (PluginDescriptor desc : descriptors)
            {
                if (isBlocking(desc))
                {
                    result = Collections.emptyList();
                    break;
                }
            }
        }
        return result;
    }

    public void onAuthResult(AuthData authData, AuthResult authResult)
    {
        // CANCELLED, INVALID_CREDENTIALS and SERVER_ERROR leave the stored data unchanged.
        switch (authResult)
        {
            case LOGGED_IN:
            case LOGGED_OUT:
                setAuthorized(authData, authResult == AuthResult.LOGGED_IN);
                break;
        }
    }

    /**
     * Search for a handler with the specified id and return it, and remove all
     * entries pointing to that handler.
     */
    private AuthListener removeHandler(final String id)
    {
        // Entries are compared by identity. Example: a handler registered for "a" and "b" and
        // notified for "a" loses both entries, so it runs at most once.
        AuthListener handler = handlersById.remove(id);
        if (handler != null)
        {
            Iterator<Map.Entry<String, AuthListener>> entries = handlersById.entrySet().iterator();
            while (entries.hasNext())
            {
                if (handler == entries.next().getValue())
                {
                    entries.remove();
                }
            }
        }
        return handler;
    }

    public boolean isBlocking(PluginDescriptor descriptor)
    {
        // Only verified data that was not auto-logged-out can block. An empty external identifier
        // blocks outright; otherwise it blocks only if that identifier is among the data's
        // external ids.
        boolean blocks = false;
        AuthData authData = dataById.get(descriptor.getPluginId());
        if (authData != null)
        {
            if (authData.isVerified())
            {
                if (authData.isAutoLoggedOut())
                {
                    blocks = false;
                }
                else if (TextUtils.isEmpty(descriptor.getExternalIdentifier()))
                {
                    blocks = true;
                }
                else
                {
                    blocks = authData.getExternalIds().contains(descriptor.getExternalIdentifier());
                }
            }
        }
        return blocks;
    }

    public void resetAllAuth()
    {
        if (!AuthTestHooks.TEST_MODE)
        {
            Logger.info("Reset auth failed, auth debug is not enabled");
        }
        else
        {
            // The keys are copied first because setAuthorized() removes entries from dataById
            // while the loop runs.
            HashSet<String> pluginIds = new HashSet<>();
            pluginIds.addAll(dataById.keySet());
            for (String plugin : pluginIds)
            {
                AuthData auth = new AuthData(plugin);
                setAuthorized(auth, false);
            }
        }
    }

    /**
     * Store a list of logged in plugins.
     */
    private void setAuthorized(AuthData authData, boolean loggedIn)
    {
        if (AuthTestHooks.TEST_MODE)
        {
            Logger.info("setAuthorized - " + loggedIn + ", data: " + authData);
        }
        if (loggedIn)
        {
            // Memory and storage are updated together. A logout removes both.
            dataById.put(authData.getPluginId(), authData);
            AuthStorage.saveAuthData(context, authData.getPluginId(), authData);
        }
        else
        {
            dataById.remove(authData.getPluginId());
            AuthStorage.removeAuthData(context, authData.getPluginId());
        }
    }

    /**
     * Gets auth data for the specific auth handler id.
     *
     * @param pluginId Id of the auth to get data for.
     * @return Auth data for plugin, or null if non stored.
     */
    public AuthData getAuthData(String pluginId)
    {
        AuthData result = null;
        if (pluginId != null)
            result = dataById.get(pluginId);
        return result;
    }

    /**
     * Notify observers that an authentication has been performed. This runs the
     * handler registered to observe the specified plugin id.
     *
     * @param authData Auth data of the plugin
     * @param authResult The Result of the authentication
     */
    public void notifyAuthComplete(final AuthData authData, final AuthResult authResult)
    {
        // Removing the handler before it runs means a second notify for the same id finds no
        // handler.
        final AuthListener handler = removeHandler(authData.getPluginId());
        if (AuthTestHooks.TEST_MODE)
        {
            Logger.info("Auth complete for " + authData.getPluginId() + ", result: " + authResult + ", handler: " + handler);
        }
        switch (authResult)
        {
            case CANCELLED:
                if (handler != null)
                    handler.onCancelled();
                // A refresh is posted only on cancel, whether or not a handler was registered.
                context.postRefresh();
                break;
            case LOGGED_IN:
            case LOGGED_OUT:
                if (handler != null)
                    handler.onCompleted();
                break;
            // Any other result drops the handler without calling it.
            default:
                break;
        }
    }

    /**
     * Registers a new callback for the specified plugin id.
     *
     * @param handler The callback to be run after authentication.
     * @param authIds The Ids that the handler observes
     */
    public void registerHandler(final AuthListener handler, final Collection<String> authIds)
    {
        if (AuthTestHooks.TEST_MODE)
        {
            Logger.info("Registering auth completion handler: " + handler + " for: " + authIds);
        }
        // A later registration for the same id replaces the earlier handler.
        for (String id : authIds)
        {
            handlersById.put(id, handler);
        }
    }
}
