package se.evrivik.lib.common;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands out a small request code (below 0x10000, as fragments need) per key,
 * the same one every time for a key; the mapping is kept across a restart of
 * the activity through its saved state.
 */
public class RequestCodeRegistry
{
    private static final String STATE_KEYS = "RequestCodeRegistry.Keys";

    private static final String STATE_CODES = "RequestCodeRegistry.Codes";

    private static final HashMap<String, Integer> codes = new HashMap<String, Integer>();

    private static int nextCode = 1;

    private RequestCodeRegistry()
    {
    }

    /**
     * @param key Unique key, e.g. the qualified name of the requesting class plus a suffix.
     * @return The request code of the key.
     */
    public static synchronized int getRequestCode(String key)
    {
        Integer code = codes.get(key);
        if (code == null)
        {
            while (codes.containsValue(nextCode))
                nextCode++;
            if (nextCode > 0xffff)
                throw new IllegalStateException("Out of request codes");
            code = nextCode++;
            codes.put(key, code);
        }
        return code;
    }

    public static synchronized void saveState(Bundle outState)
    {
        if (outState == null) return;

        final ArrayList<String> keys = new ArrayList<String>(codes.keySet());
        final int[] values = new int[keys.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = codes.get(keys.get(i));

        outState.putStringArrayList(STATE_KEYS, keys);
        outState.putIntArray(STATE_CODES, values);
    }

    public static synchronized void restoreState(Bundle savedState)
    {
        if (savedState == null) return;

        final ArrayList<String> keys = savedState.getStringArrayList(STATE_KEYS);
        final int[] values = savedState.getIntArray(STATE_CODES);
        if (keys == null || values == null || keys.size() != values.length) return;

        for (int i = 0; i < values.length; i++)
        {
            if (!codes.containsKey(keys.get(i)) && !codes.containsValue(values[i]))
                codes.put(keys.get(i), values[i]);
        }
    }
}
