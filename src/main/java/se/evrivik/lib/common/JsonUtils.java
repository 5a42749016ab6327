package se.evrivik.lib.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for reading JSON objects.
 */
public class JsonUtils
{
    private JsonUtils()
    {
    }

    /**
     * @return The string value of the key, or null if the key is missing or JSON null.
     */
    public static String getStringOrNull(JSONObject json, String key) throws JSONException
    {
        if (json == null || json.isNull(key))
            return null;

        return json.getString(key);
    }

    /**
     * @return The trimmed string value of the key, or null if the key is missing or JSON null.
     */
    public static String getTrimmedString(JSONObject json, String key) throws JSONException
    {
        final String value = getStringOrNull(json, key);
        return value != null ? value.trim() : null;
    }
}
