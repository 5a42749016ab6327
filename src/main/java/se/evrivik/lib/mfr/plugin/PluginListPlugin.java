/*
 * Menu plugin that shows its entries as a list and adds an info_enabled flag, off by default,
 * decoded from params alongside the menu's icon settings.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.PluginListFragment;

public class PluginListPlugin extends PluginMenuPlugin {

    private boolean infoEnabled;

    public PluginListPlugin() {
    }

    public boolean isInfoEnabled() {
        return infoEnabled;
    }

    @Override
    public void setParams(String params) {
        super.setParams(params);
        // Unlike the menu's icon flags, info starts disabled: only an integer info_enabled other
        // than 0, as in {"info_enabled":1}, turns it on.
        infoEnabled = false;
        if (!TextUtils.isEmpty(params)) {
            try {
                final JSONObject json = new JSONObject(params);
                if (json.has("info_enabled")) {
                    infoEnabled = json.getInt("info_enabled") != 0;
                }
            } catch (Exception exc) {
                Logger.error("Plugin " + getId() + " could not parse parameters: " + params,
                        exc);
            }
        }
    }

    public PluginListPlugin(JSONObject json, Uri defaultUrl) throws JSONException {
        super(json, defaultUrl);
    }


    @Override
    public PluginListFragment<? extends PluginListPlugin> createFragment() {
        return new PluginListFragment<>();
    }

}
