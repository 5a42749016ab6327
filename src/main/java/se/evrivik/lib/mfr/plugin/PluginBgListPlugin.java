/*
 * List-menu plugin that adds an aspect value, read from params as a double with a default of 2.0,
 * and shows a PluginBgListFragment.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.PluginBgListFragment;

public class PluginBgListPlugin extends PluginListPlugin {

    private double aspect;

    public PluginBgListPlugin() {
    }

    public double getAspect() {
        return aspect;
    }

    @Override
    public void setParams(String params) {
        // The list and menu parsing run first, so the info and icon flags are decoded from the
        // same string.
        super.setParams(params);
        // Reset to 2.0 on every call, so params without aspect, or params that fail to parse, give
        // 2.0, while {"aspect":1.5} gives 1.5.
        aspect = 2.0;
        if (!TextUtils.isEmpty(params)) {
            try {
                final JSONObject json = new JSONObject(params);
                if (json.has("aspect")) {
                    aspect = json.getDouble("aspect");
                }
            } catch (Exception exc) {
                Logger.error("Plugin " + getId() + " could not parse parameters: " + params,
                        exc);
            }
        }
    }

    public PluginBgListPlugin(JSONObject json, Uri defaultUrl) throws JSONException {
        super(json, defaultUrl);
    }


    @Override
    public PluginBgListFragment<? extends PluginBgListPlugin> createFragment() {
        return new PluginBgListFragment<>();
    }

}
