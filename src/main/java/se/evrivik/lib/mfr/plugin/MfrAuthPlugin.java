/*
 * Authentication plugin for the MFR id login form. It gives AuthPlugin its login and logout titles
 * and fragments. It also returns a LoginPopupFragment when the fragment arguments ask for a popup.
 * Each time params are set, it decodes an optional list of external id separators from the params
 * JSON.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.auth.LoginPopupFragment;
import se.evrivik.lib.mfr.auth.MfrLoginFragment;
import se.evrivik.lib.mfr.auth.MfrLogoutFragment;

/**
 * A plugin that wraps an MFR id login/logout form.
 */
public class MfrAuthPlugin extends AuthPlugin {

    /**
     * Separator strings from params, in their JSON order. Null when params are empty, lack
     * external_id_separators or fail to parse.
     */
    private ArrayList<String> externalIdSeparators;

    public MfrAuthPlugin() {
    }

    @Override
    protected int getDefaultTitleRes() {
        return R.string.mfr_auth_mfr_login_label;
    }

    @Override
    protected int getAltTitleRes() {
        return R.string.mfr_auth_mfr_logout_label;
    }

    public ArrayList<String> getExternalIdSeparators() {
        return externalIdSeparators;
    }

    @Override
    public PluginFragment<? extends Plugin> createFragment(Bundle args) {
        // A null bundle, or a popup flag that is missing or false, falls through to the base
        // class's choice of fragment.
        if ((args != null) && args.getBoolean("se.evrivik.lib.mfr.auth.Popup", false)) {
            return new LoginPopupFragment();
        }
        return super.createFragment(args);
    }

    @Override
    public void setParams(String params) {
        super.setParams(params);
        externalIdSeparators = null;
        if (!TextUtils.isEmpty(params)) {
            try {
                final JSONObject json = new JSONObject(params);
                if (json.has("external_id_separators")) {
                    // Elements are gathered in a local list that is assigned only after the loop.
                    // A failure partway, such as a value that is not an array, is logged and
                    // leaves externalIdSeparators null rather than partly filled.
                    final JSONArray array = json.getJSONArray("external_id_separators");
                    final ArrayList<String> separators = new ArrayList<>();
                    for (int i = 0; i < array.length(); ++i) {
                        separators.add(array.getString(i));
                    }
                    externalIdSeparators = separators;
                }
            } catch (Exception exc) {
                Logger.error("Plugin " + getId() + " could not parse parameters: " + params,
                        exc);
            }
        }
    }

    public MfrAuthPlugin(JSONObject json, Uri defaultUrl) throws JSONException {
        super(json, defaultUrl);
    }


    @Override
    public MfrLoginFragment createOfferAuth() {
        return new MfrLoginFragment();
    }

    @Override
    public MfrLogoutFragment createSessionAuth() {
        return new MfrLogoutFragment();
    }

}
