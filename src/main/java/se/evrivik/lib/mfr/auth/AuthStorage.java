package se.evrivik.lib.mfr.auth;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;

import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.PrefixedPreferences;

/**
 * Utility class for saving credentials and auth data.
 */
public class AuthStorage
{
    /**
     * Static and kept for the process lifetime. It holds credentials even when they are not saved
     * to preferences.
     */
    private static final HashMap<String, String> credentialsCache = new HashMap<>();

    /**
     * Get an auth data key.
     */
    private static String authDataKey(String pluginId)
    {
        // listAuthIds() strips this same prefix, so the two must stay identical.
        return "se.evrivik.lib.mfr.auth.PrefKey.AuthData." + pluginId;
    }

    private static PrefixedPreferences prefs(Context context)
    {
        return ((MfrApplication) context.getApplicationContext()).getPreferences();
    }

    /**
     * Get the key for credentials. Use prefix in order to avoid conflicts
     * with other strings.
     *
     * @param pluginId The Plugin id.
     * @return Key for storing credentials
     */
    private static String credentialsKey(final String pluginId)
    {
        return "se.evrivik.lib.mfr.auth.PrefKey.Credentials." + pluginId;
    }

    /**
     * Get the save credentials key
     */
    private static String saveCredentialsKey(String pluginId)
    {
        return "se.evrivik.lib.mfr.auth.PrefKey.SaveCredentials." + pluginId;
    }

    /**
     * Load credentials and call provided formatter to decode.
     *
     * @param context Application context
     * @param authId Plugin id
     * @param formatter Formatter compatible with the encoding.
     */
    public static void loadCredentials(Context context, String authId, Formatter formatter)
    {
        String result;
        // The cache wins over preferences, so unsaved credentials still load during the same
        // process.
        result = credentialsCache.get(authId);
        if (result == null)
        {
            result = prefs(context).getString(credentialsKey(authId), null);
        }
        // Nothing cached or stored means the formatter is never called.
        if (result != null)
        {
            formatter.decode(result);
        }
    }

    private static String clearCredentialsKey(String pluginId)
    {
        return "se.evrivik.lib.mfr.auth.PrefKey.ClearCredentials." + pluginId;
    }

    /**
     * Should save credentials or not, default is to save them.
     *
     * @param context Application context
     * @param authId Plugin id
     */
    public static boolean shouldSaveCredentials(final Context context, final String authId)
    {
        // Defaults to true when the flag was never set.
        return prefs(context).getBoolean(saveCredentialsKey(authId), true);
    }

    /**
     * Load stored authentication for the specified plugin id.
     *
     * @param context Application context
     */
    public static AuthData loadAuthData(Context context, String pluginId)
    {
        AuthData result = null;
        String val;
        // Returns null when nothing is stored. Otherwise fromJson() fills a new AuthData for that
        // id.
        val = prefs(context).getString(authDataKey(pluginId), null);
        if (val != null)
        {
            result = new AuthData(pluginId);
            result.fromJson(val);
        }
        return result;
    }

    /**
     * Set clear credentials.
     *
     * @param context Application context
     * @param authId Plugin id
     * @param clearCredentials Should clear credentials or not
     */
    public static void setClearCredentials(final Context context, final String authId, final boolean clearCredentials)
    {
        // Only stored here; clearCredentials() takes its own flag rather than reading this one.
        prefs(context).putBoolean(clearCredentialsKey(authId), clearCredentials);
    }

    /**
     * Set save credentials.
     *
     * @param context Application context
     * @param authId Plugin id
     * @param saveCredentials Should save credentials or not (if not clear)
     */
    public static void setSaveCredentials(final Context context, final String authId, final boolean saveCredentials)
    {
        prefs(context).putBoolean(saveCredentialsKey(authId), saveCredentials);
    }

    /**
     * Caches the encoded credentials and stores them if saveCredentials is
     * set, otherwise removes the stored ones.
     *
     * @param context Application context
     * @param authId Plugin id
     * @param formatter data encoder
     */
    public static void saveCredentials(final Context context, final String authId, final Formatter formatter, boolean saveCredentials)
    {
        // The credentials are always cached. The flag only decides whether the stored copy is
        // written or removed.
        String encoded = formatter.format(true);
        credentialsCache.put(authId, encoded);
        final String key = credentialsKey(authId);
        if (saveCredentials)
        {
            prefs(context).putString(key, encoded);
        }
        else
        {
            prefs(context).remove(key);
        }
    }

    /**
     * Clears credentials.
     */
    public static void clearCredentials(final Context context, final String authId, final boolean clearCredentials)
    {
        // The cached copy is always dropped. The stored copy is removed only when the flag is set.
        credentialsCache.remove(authId);
        if (clearCredentials)
        {
            // Explicitly removes the saved credentials.
            prefs(context).remove(credentialsKey(authId));
        }
    }

    /**
     * @return The plugin ids that have stored auth data.
     */
    public static Iterable<String> listAuthIds(Context context)
    {
        HashSet<String> result = new HashSet<>();
        // Example: the key "se.evrivik.lib.mfr.auth.PrefKey.AuthData.p1" yields "p1". The set
        // removes duplicates and has no order.
        for (String key : prefs(context).getAllWithPrefix("se.evrivik.lib.mfr.auth.PrefKey.AuthData.").keySet())
        {
            final String value = key.substring("se.evrivik.lib.mfr.auth.PrefKey.AuthData.".length());
            result.add(value);
        }
        return result;
    }

    /**
     * Saves the auth data of the specific auth handler
     *
     * @param context Application context
     */
    public static void saveAuthData(Context context, String pluginId, AuthData authData)
    {
        // Stored as report JSON and read back with fromJson() in loadAuthData().
        prefs(context).putString(authDataKey(pluginId), authData.toReportJson());
    }

    /**
     * Removes the stored auth data of that auth plugin
     *
     * @param context Application context
     */
    public static void removeAuthData(Context context, String pluginId)
    {
        prefs(context).remove(authDataKey(pluginId));
    }

    /**
     * Always returns false; stored data is not checked.
     *
     * @param context Application context
     */
    public static boolean hasAuthData(Context context, String pluginId)
    {
        return false;
    }
}
