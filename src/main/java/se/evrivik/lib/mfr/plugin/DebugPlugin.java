/*
 * Provides debug screens and reads where and how logs are sent. setParams takes the "post" object
 * from the parameters. It keeps the object's "url" and copies each entry of its "params" object,
 * as a string, into a sorted map. createFragment returns the main debug fragment.
 * createFragmentOfType maps types 2 to 8 to the cookie, service, preference, cache, auth, log and
 * statistics fragments, and passes any other type to the superclass.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.mfr.debug.CookiesFragment;
import se.evrivik.lib.mfr.debug.DebugAuthFragment;
import se.evrivik.lib.mfr.debug.DebugCacheFragment;
import se.evrivik.lib.mfr.debug.DebugFragment;
import se.evrivik.lib.mfr.debug.DebugLogFragment;
import se.evrivik.lib.mfr.debug.DebugPreferencesFragment;
import se.evrivik.lib.mfr.debug.DebugStatisticsFragment;
import se.evrivik.lib.mfr.debug.ServicesFragment;

/**
 * Plugin that shows debug interfaces.
 */
public class DebugPlugin extends InternalPlugin {

    private String url;

    public String getSendLogUrl() {
        return url;
    }

    /**
     * A TreeMap, so parameters iterate in key order. Null when there is no "post" object or it has
     * no "params".
     */
    private TreeMap<String, String> params2;

    public Map<String, String> getSendLogParameters() {
        return params2;
    }

    @Override
    public void setParams(String value) {
        super.setParams(value);
        // Reset before parsing, so a string without "post" clears both the URL and the parameters.
        url = null;
        params2 = null;

        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject o = new JSONObject(value);
                if (o.has("post")) {
                    o = o.getJSONObject("post");
                    url = JsonUtils.getStringOrNull(o, "url");
                    if (o.has("params")) {
                        if (params2 == null)
                            params2 = new TreeMap<>();
                        else
                            params2.clear();

                        params2 = new TreeMap<>();
                        // getJSONObject throws when "params" is not an object. The catch below
                        // logs it, url keeps its value, and params2 stays the empty map created
                        // just above.
                        JSONObject o2 = o.getJSONObject("params");

                        Iterator<?> names = o2.keys();

                        while (names.hasNext()) {
                            String name = names.next().toString();
                            // Each value is turned into text with toString, so {"level": 3} stores
                            // "3" and a nested object stores its JSON text.
                            String value2 = o2.get(name).toString();
                            params2.put(name, value2);
                        }
                    }
                }

            } catch (Exception e) {
                Logger.error("Plugin " + getId() + " could not parse send log parameters: " + getParams(), e);
            }
        }

    }

    @Override
    public DebugFragment createFragment() {
        return new DebugFragment();
    }

    @Override
    public PluginFragment<? extends Plugin> createFragmentOfType(int fragmentType) {
        // Any unmatched type goes to the superclass.
        switch (fragmentType) {
            case 2:
                return new CookiesFragment();
            case 3:
                return new ServicesFragment();
            case 4:
                return new DebugPreferencesFragment();
            case 5:
                return new DebugCacheFragment();
            case 6:
                return new DebugAuthFragment();
            case 7:
                return new DebugLogFragment();
            case 8:
                return new DebugStatisticsFragment();
        }
        return super.createFragmentOfType(fragmentType);
    }

    public DebugPlugin() {
    }

    public DebugPlugin(JSONObject json, Uri jsonPath) throws JSONException {
        super(json, jsonPath);
    }
}
