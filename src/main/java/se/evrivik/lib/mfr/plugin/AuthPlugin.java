/*
 * Holds four authentication settings, all plain strings: method, app id, params and URL.
 * parseOptions reads them from a plugin options array, and updateFrom copies them from a newer
 * definition of the plugin. createFragment and getTitle both ask the module manager whether this
 * plugin's descriptor is blocking. When it is, they use the session-auth fragment and the
 * alternative title; otherwise they use the offer-auth ones. The create*Auth hooks and
 * title-resource getters return null or 0 here, so the real fragments and titles come only from a
 * subclass that overrides them.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.mfr.auth.PluginDescriptor;

/**
 * Plugin holding authentication options. The fragment it creates depends on whether the
 * module manager already has this plugin.
 */
@SuppressWarnings({"unused"})
public class AuthPlugin extends Plugin {
    // Names in the JSON are upper-cased with Locale.US before valueOf, so "app_id" and "App_Id"
    // both map to APP_ID.
    enum AuthOption {
        APP_ID,
        AUTH_METHOD,
        PARAMS,
        URL
    }

    @Override
    protected void parseOptions(JSONArray options) throws JSONException {

        // These start as null, so an option missing from the array clears the matching field when
        // the setters run below.
        String url = null;
        String appId = null;
        String params = null;
        String method = null;

        for (int n = 0; n < options.length(); n++) {
            JSONObject o = options.getJSONObject(n);
            String name = JsonUtils.getStringOrNull(o.getJSONObject("Pluginoption"), "name");

            try {
                // valueOf throws IllegalArgumentException for an unrecognised name; the catch logs
                // it and the loop goes on. If a name appears twice, the later value wins.
                AuthOption option = AuthOption.valueOf(name.toUpperCase(Locale.US));
                switch (option) {
                    case AUTH_METHOD:
                        method = JsonUtils.getStringOrNull(o, "value");
                        break;
                    case APP_ID:
                        appId = JsonUtils.getStringOrNull(o, "value");
                        break;
                    case URL:
                        url = JsonUtils.getStringOrNull(o, "value");
                        break;
                    case PARAMS:
                        params = JsonUtils.getStringOrNull(o, "value");
                        break;
                }
            } catch (IllegalArgumentException e) {
                Logger.warn("Unknown auth plugin option name: " + name, e);
            }
        }

        // All four setters run even when some options were absent, so a re-parse replaces every
        // earlier value.
        setAppId(appId);
        setAuthMethod(method);
        setParams(params);
        setUrl(url);
    }

    @Override
    public boolean updateFrom(Plugin other) {
        // changed starts from the superclass result, and each differing field sets it true.
        // Objects.equals treats two nulls as equal, so null to null is no change, while null to
        // "x" is.
        boolean changed = super.updateFrom(other);

        if (other instanceof AuthPlugin) {
            AuthPlugin o = (AuthPlugin) other;
            if (!java.util.Objects.equals(getAuthMethod(), o.getAuthMethod())) {
                setAuthMethod(o.getAuthMethod());
                changed = true;
            }
            if (!java.util.Objects.equals(getAppId(), o.getAppId())) {
                setAppId(o.getAppId());
                changed = true;
            }
            if (!java.util.Objects.equals(getParams(), o.getParams())) {
                setParams(o.getParams());
                changed = true;
            }
            if (!java.util.Objects.equals(getUrl(), o.getUrl())) {
                setUrl(o.getUrl());
                changed = true;
            }
        }

        return changed;
    }

    private String authMethod;

    public String getAuthMethod() {
        return authMethod;
    }

    private String appId;

    public String getAppId() {
        return appId;
    }

    private String params;

    public String getParams() {
        return params;
    }

    private String url;

    public String getUrl() {
        return url;
    }

    // Returns false in this class.
    public boolean isAuthRequired() {
        return false;
    }

    protected PluginFragment<? extends Plugin> createOfferAuth() {
        return null;
    }

    protected PluginFragment<? extends Plugin> createSessionAuth() {
        return null;
    }

    protected PluginFragment<? extends Plugin> createTokenAuth() {
        return null;
    }

    protected PluginFragment<? extends Plugin> createRefreshAuth() {
        return null;
    }

    protected int getDefaultTitleRes() {
        return 0;
    }

    protected int getAltTitleRes() {
        return 0;
    }

    @Override
    public PluginFragment<? extends Plugin> createFragment() {
        // The descriptor is built from this plugin's id. A blocking result selects session auth;
        // otherwise offer auth is used. Either may be null unless a subclass overrides it.
        return MfrApplication.getInstance().getModuleManager().isBlocking(new PluginDescriptor(getId()))
                ? createSessionAuth() : createOfferAuth();
    }

    @Override
    public String getTitle() {
        MfrApplication app = MfrApplication.getInstance();
        int res = app.getModuleManager().isBlocking(new PluginDescriptor(getId())) ? getAltTitleRes()
                : getDefaultTitleRes();
        // A positive resource id is formatted with the superclass title as its argument. With 0,
        // the default here, the plain superclass title is returned.
        return (res > 0) ? app.getString(res, super.getTitle()) : super.getTitle();
    }

    @Override
    public PluginFragment<? extends Plugin> createFragmentOfType(int fragmentType) {
        // Types 2 to 5 map to offer, session, token and refresh auth. Any other value goes to the
        // superclass.
        switch (fragmentType) {
            case 2:
                return createOfferAuth();
            case 3:
                return createSessionAuth();
            case 4:
                return createTokenAuth();
            case 5:
                return createRefreshAuth();
        }
        return super.createFragmentOfType(fragmentType);
    }

    public void setAuthMethod(String authMethod) {
        this.authMethod = authMethod;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public AuthPlugin() {
    }

    public AuthPlugin(JSONObject json, Uri jsonPath) throws JSONException {
        super(json, jsonPath);
    }

}
