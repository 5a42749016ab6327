package se.evrivik.lib.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;

/**
 * Shared preference wrapper that optionally prefixes values depending on which account is active.
 */
public class PrefixedPreferences {
    /** The current preference key prefix. */
    private String currentPrefix;

    /** The context of this app. */
    private final Context context;

    /**
     * Constructs an instance of this class.
     */
    public PrefixedPreferences(final Context context) {
        this.context = context;
        // Restores the last active profile. It is empty when none was saved, which is also the
        // prefix of the first profile.
        currentPrefix = getPreferences().getString("mfr.currentPrefix", "");
    }

    /**
     * Return an instance of the application preferences.
     *
     * @return The application preferences.
     */
    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Return the configuration key prefix for the specified server. If this is a new account we create a new unique
     * value for each server name.
     *
     * @param serverName  The name of the server.
     *
     * @return Returns the server prefix.
     */
    private String resolvePrefix(final String serverName, String accountName) {
        String prefixKey = buildPrefixKey(serverName, accountName);
        // The map is stored as one JSON string under "mfr.prefixMap". It maps the key from
        // buildPrefixKey to a key prefix.
        Map<String, String> prefixMap = decodePrefixMap(getPreferences().getString("mfr.prefixMap", ""));
        String prefix = prefixMap.get(prefixKey);
        if (prefix == null) {
            // The new index is the map size, so each new pair gets the next prefix: "", then
            // "mfr.1.", then "mfr.2.". Prefixes stay distinct only while entries are never removed
            // from the map.
            prefix = prefixForIndex(prefixMap.size());
            prefixMap.put(prefixKey, prefix);
            getPreferences().edit().putString("mfr.prefixMap", encodePrefixMap(prefixMap)).commit();
        }
        return prefix;
    }

    private static String buildPrefixKey(String serverName, String accountName) {
        // Locale.US keeps the format independent of the device locale. Server "a" and account "b"
        // give "server:a,company:b".
        return String.format(Locale.US, "server:%s,company:%s", serverName, accountName);
    }

    /**
     * Matches stored keys against the current prefix plus namePrefix. Returned keys have only the
     * current prefix stripped: with prefix "mfr.1.", stored "mfr.1.abc" and namePrefix "ab" give
     * "abc".
     */
    public Map<String, ?> getAllWithPrefix(String namePrefix) {
        Map<String, Object> result = new HashMap<>();
        namePrefix = applyPrefix(namePrefix);
        for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
            String entryKey = entry.getKey();
            if (entryKey.startsWith(namePrefix)) {
                result.put(entryKey.substring(currentPrefix.length()), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Adds a prefix for an unknown pair without changing the current prefix. Returns true only
     * when a pair was added while other pairs already existed. It returns false for a known pair
     * and for the very first pair.
     */
    public boolean registerPrefix(String serverName, String accountName) {
        String prefixKey = buildPrefixKey(serverName, accountName);
        Map<String, String> prefixMap = decodePrefixMap(getPreferences().getString("mfr.prefixMap", ""));
        boolean isExistingProfile = false;
        if (! prefixMap.containsKey(prefixKey)) {
            isExistingProfile = ! prefixMap.isEmpty();
            prefixMap.put(prefixKey, prefixForIndex(prefixMap.size()));
            getPreferences().edit().putString("mfr.prefixMap", encodePrefixMap(prefixMap)).commit();
        }
        return isExistingProfile;
    }

    /**
     * Sets the current configuration prefix.
     *  @param serverName  The name of the server.
     * @param accountName
     */
    public void setCurrentPrefix(String serverName, String accountName) {
        // Registers the pair first if it is unknown, so any server and account can be selected
        // directly.
        this.currentPrefix = resolvePrefix(serverName, accountName);
        // Commit the value immediately for the next app load.
        getPreferences().edit().putString("mfr.currentPrefix", currentPrefix).commit();
    }

    /**
     * Encodes a representation of the preference prefix map.
     *
     * @param prefixMap The prefix map to encode.
     * @return A string using JSON format that maps server names to prefix keys, or null if encoding fails.
     */
    private String encodePrefixMap(final Map<String, String> prefixMap) {
        try {
            final JSONObject json = new JSONObject();
            for (Map.Entry<String, String> entry : prefixMap.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            return json.toString();
        } catch (final JSONException e) {
            Logger.error("Error encoding preference prefixes", e);
            return null;
        }
    }

    /**
     * Decodes a preference prefix map string.
     *
     * @param prefixMapString The string to decode.
     * @return A map of server names to preference prefix keys.
     */
    private Map<String, String> decodePrefixMap(final String prefixMapString) {
        final Map<String, String> prefixMap = new HashMap<>();
        // A missing or empty stored value yields an empty map. A parse error is logged, and the
        // entries read so far are returned.
        if (! TextUtils.isEmpty(prefixMapString)) {
            try {
                final JSONObject json = new JSONObject(prefixMapString);
                final Iterator keys = json.keys();
                while (keys.hasNext()) {
                    final String key = String.valueOf(keys.next());
                    prefixMap.put(key, json.getString(key));
                }
            } catch (final JSONException e) {
                Logger.error("Error decoding preference prefixes", e);
            }
        }
        return prefixMap;
    }

    private String applyPrefix(final String s) {
        // A key that already carries the prefix is not prefixed twice. With prefix "mfr.1.", both
        // "token" and "mfr.1.token" become "mfr.1.token". With the first profile's empty prefix,
        // every key is used as is.
        return s.startsWith(currentPrefix) ? s : currentPrefix + s;
    }

    /**
     * Indicates if a value exists with the specified key.
     *
     * @param key The key of the preference value.
     *
     * @return True if the value exist, false otherwise.
     */
    public boolean contains(final String key) {
        return getPreferences().contains(applyPrefix(key));
    }

    /**
     * Resolves a boolean preference for the specified key.
     *
     * @param key          The key of the preference value.
     * @param defaultValue The default value to return if no preference match the key.
     * @return The value associated with the specified key or the default value.
     */
    public boolean getBoolean(final String key, final boolean defaultValue) {
        return getPreferences().getBoolean(applyPrefix(key), defaultValue);
    }

    /**
     * Saves a boolean preference.
     *
     * @param key   The key of the preference to save.
     * @param value The value to store.
     */
    public void putBoolean(final String key, final boolean value) {
        // commit() writes synchronously, so each put is stored before the method returns.
        getPreferences().edit().putBoolean(applyPrefix(key), value).commit();
    }

    /**
     * Removes a preference for the specified key.
     *
     * @param key The key of the value to remove.
     */
    public void remove(final String key) {
        getPreferences().edit().remove(applyPrefix(key)).commit();
    }

    /**
     * Resolves an integer preference for the specified key.
     *
     * @param key          The key of the preference value.
     * @param defaultValue The default value to return if no preference match the key.
     * @return The value associated with the specified key or the default value.
     */
    public int getInt(final String key, final int defaultValue) {
        return getPreferences().getInt(applyPrefix(key), defaultValue);
    }

    /**
     * Saves a integer preference.
     *
     * @param key   The key of the preference to save.
     * @param value The value to store.
     */
    public void putInt(final String key, final int value) {
        getPreferences().edit().putInt(applyPrefix(key), value).commit();
    }

    /**
     * Resolves a long preference for the specified key.
     *
     * @param key          The key of the preference value.
     * @param defaultValue The default value to return if no preference match the key.
     * @return The value associated with the specified key or the default value.
     */
    public long getLong(final String key, final long defaultValue) {
        return getPreferences().getLong(applyPrefix(key), defaultValue);
    }

    /**
     * Saves a long preference.
     *
     * @param key   The key of the preference to save.
     * @param value The value to store.
     */
    public void putLong(final String key, final long value) {
        getPreferences().edit().putLong(applyPrefix(key), value).commit();
    }

    /**
     * Resolves a string preference for the specified key.
     *
     * @param key          The key of the preference value.
     * @param defaultValue The default value to return if no preference match the key.
     * @return The value associated with the specified key or the default value.
     */
    public String getString(final String key, final String defaultValue) {
        return getPreferences().getString(applyPrefix(key), defaultValue);
    }

    /**
     * Saves a string preference.
     *
     * @param key   The key of the preference to save.
     * @param value The value to store.
     */
    public void putString(final String key, final String value) {
        getPreferences().edit().putString(applyPrefix(key), value).commit();
    }

    private static String prefixForIndex(final int index) {
        // Index 0 maps to "", so the first profile uses plain unprefixed keys. Index 2 maps to
        // "mfr.2.".
        return index == 0 ? "" : String.format(Locale.US, "mfr.%d.", index);
    }
}
