/*
 * Menu plugin that keeps all of PluginMenuPlugin's params handling and shows its entries through a
 * PluginGridFragment.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.messenger.PluginGridFragment;

public class PluginGridPlugin extends PluginMenuPlugin {

    public PluginGridPlugin() {
    }


    public PluginGridPlugin(JSONObject json, Uri defaultUrl) throws JSONException {
        super(json, defaultUrl);
    }


    @Override
    public PluginGridFragment<? extends PluginGridPlugin> createFragment() {
        return new PluginGridFragment<>();
    }

}
