/*
 * Internal plugin for the login start screen. Its params JSON names the login plugin, an optional
 * registration plugin and whether login opens as a popup. setParams decodes these each time params
 * change and rejects a configuration without login_plugin, and createFragment supplies the
 * screen's fragment.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.mfr.auth.LoginStartScreenFragment;

public class LoginStartScreenPlugin extends InternalPlugin {

    private String loginPlugin;
    private String registerPlugin;
    private boolean loginPopup;

    public LoginStartScreenPlugin() {
    }

    public String getLoginPlugin() {
        return loginPlugin;
    }

    public String getRegisterPlugin() {
        return registerPlugin;
    }

    public boolean isLoginPopup() {
        return loginPopup;
    }

    @Override
    public void setParams(String params) {
        super.setParams(params);
        // Fields are reset first so a new params string never inherits values from the previous
        // one; loginPopup defaults to true.
        loginPlugin = null;
        registerPlugin = null;
        loginPopup = true;
        if (!TextUtils.isEmpty(params)) {
            try {
                final JSONObject json = new JSONObject(params);
                loginPlugin = JsonUtils.getStringOrNull(json, "login_plugin");
                registerPlugin = JsonUtils.getStringOrNull(json, "register_plugin");
                // Any non-zero integer enables the popup: {"login_popup":0} gives false, while a
                // missing key falls back to 1 and so gives true.
                loginPopup = json.optInt("login_popup", 1) != 0;
            } catch (Exception exc) {
                Logger.error("Plugin " + getId() + " could not parse parameters: " + params,
                        exc);
            }
        }
        // Also reached when params is empty or failed to parse, so those configurations throw as
        // well. By this point the superclass has already stored params.
        if (loginPlugin == null) {
            throw new IllegalArgumentException("Required parameter login_plugin not found!");
        }
    }

    @Override
    public PluginFragment<? extends Plugin> createFragment() {
        return new LoginStartScreenFragment();
    }


    public LoginStartScreenPlugin(JSONObject json, Uri defaultUrl) throws JSONException {
        super(json, defaultUrl);
    }

}
