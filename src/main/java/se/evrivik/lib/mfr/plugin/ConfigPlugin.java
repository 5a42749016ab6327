/*
 * Applies a server URL and company name to the application when its fragment is requested;
 * createFragment always returns null, so no screen is shown. Each value comes from the arguments
 * bundle first, then from the parameters parsed in setParams. When either value is known, the
 * other falls back to the application's current host or client id before setConfigValue runs. The
 * resolved pair is then written back into the bundle.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.MfrApplication;

public class ConfigPlugin extends InternalPlugin {
    public ConfigPlugin() {
    }

    @Override
    public PluginFragment<?> createFragment(Bundle arguments) {

        String serverUrl = null;
        String clientId = null;

        if (arguments != null) {
            serverUrl = arguments.getString("server_url");
            clientId = arguments.getString("company_name");
        }

        // Bundle values take precedence over the plugin's own parameters.
        if (serverUrl == null)
            serverUrl = this.serverUrl;

        if (clientId == null)
            clientId = this.companyName;

        // With neither value known, the application config is left untouched. With only
        // company_name "x", serverUrl becomes app.getServerHost() and setConfigValue(host, "x") is
        // called.
        if (serverUrl != null || clientId != null) {

            MfrApplication app = MfrApplication.getInstance();

            if (serverUrl == null)
                serverUrl = app.getServerHost();

            if (clientId == null)
                clientId = app.getClientId();

            app.setConfigValue(serverUrl, clientId);
        }

        // Written back so the caller's bundle holds the values that were applied, or nulls when
        // none were found.
        if (arguments != null) {
            arguments.putString("server_url", serverUrl);
            arguments.putString("company_name", clientId);
        }

        return null;
    }

    private String serverUrl;
    private String companyName;

    @Override
    public void setParams(String value) {
        super.setParams(value);
        // Cleared before parsing, so an empty or invalid string removes earlier values.
        serverUrl = null;
        companyName = null;

        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject o = new JSONObject(value);
                serverUrl = JsonUtils.getStringOrNull(o, "server_url");
                companyName = JsonUtils.getStringOrNull(o, "company_name");
            } catch (Exception e) {
                Logger.error("Plugin " + getId() + " could not parse parameters: " + value, e);
            }
        }
    }

    public ConfigPlugin(JSONObject json, Uri jsonPath) throws JSONException {
        super(json, jsonPath);
    }
}
