/*
 * Plugin-list plugin whose only difference from PluginListPlugin is that createFragment returns an
 * AuthListFragment; both constructors pass straight through.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.mfr.auth.AuthListFragment;

public class AuthListPlugin extends PluginListPlugin {
    public AuthListPlugin() {
    }

    public AuthListPlugin(JSONObject json, Uri jsonPath) throws JSONException {
        super(json, jsonPath);
    }

    @Override
    public AuthListFragment createFragment() {
        return new AuthListFragment();
    }
}
