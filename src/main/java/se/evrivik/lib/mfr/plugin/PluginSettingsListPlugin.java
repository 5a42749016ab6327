/*
 * List plugin that keeps PluginListPlugin's params handling, including info_enabled and the icon
 * flags, and shows its entries through a SettingsListFragment.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.messenger.SettingsListFragment;

public class PluginSettingsListPlugin extends PluginListPlugin {

    public PluginSettingsListPlugin() {
    }


    public PluginSettingsListPlugin(JSONObject json, Uri defaultUrl) throws JSONException {
        super(json, defaultUrl);
    }


    @Override
    public SettingsListFragment<? extends PluginSettingsListPlugin> createFragment() {
        return new SettingsListFragment<>();
    }

}
