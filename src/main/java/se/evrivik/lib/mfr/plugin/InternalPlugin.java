/*
 * Base for plugins shown inside the app rather than in a web page. parseOptions reads the
 * internal_app_id and params options from the option list, logs and skips unknown names, then
 * stores both values through the setters. Subclasses override setParams to decode the params
 * string. Whatever they derive from it is therefore rebuilt every time options are parsed or
 * updateFrom copies new params across.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.log.Logger;

/**
 * A plugin handled inside the app, configured by an app id and a parameter string.
 */
public class InternalPlugin extends Plugin {

    /**
     * Names are matched after upper-casing with Locale.US, so "params" and "PARAMS" both select
     * PARAMS whatever the device language.
     */
    enum InternalOption {
        INTERNAL_APP_ID,
        PARAMS
    }

    private String appId;
    private String params;

    public InternalPlugin() {
    }

    public String getAppId() {
        return appId;
    }

    public String getParams() {
        return params;
    }

    @Override
    protected void parseOptions(JSONArray options) throws JSONException {
        // Both values start as null, so an option list missing one of them clears the stored value
        // instead of keeping the old one.
        String appId = null;
        String params = null;
        for (int i = 0; i < options.length(); i++) {
            final JSONObject optionObj = options.getJSONObject(i);
            final JSONObject pluginOption = optionObj.getJSONObject("Pluginoption");
            final String name = JsonUtils.getStringOrNull(pluginOption, "name");
            try {
                final InternalOption option =
                        InternalOption.valueOf(name.toUpperCase(Locale.US));
                switch (option) {
                    case INTERNAL_APP_ID:
                        appId = JsonUtils.getStringOrNull(optionObj, "value");
                        break;

                    case PARAMS:
                        params = JsonUtils.getStringOrNull(optionObj, "value");
                        break;
                }
            } catch (IllegalArgumentException e) {
                // Unknown names are logged and skipped; unlike ExternalPlugin, nothing is
                // forwarded to a base parser.
                Logger.info("Unknown internal plugin option name: " + name, e);
            }
        }
        // The setters run after the loop and outside the try. An exception from a subclass
        // setParams, such as LoginStartScreenPlugin's missing login_plugin check, therefore
        // reaches the caller of parseOptions.
        setAppId(appId);
        setParams(params);
    }

    @Override
    public boolean updateFrom(Plugin source) {
        // Besides the base comparison, copies params from another InternalPlugin when they differ.
        // Going through setParams makes the subclass re-derive its settings from the new string.
        boolean changed = super.updateFrom(source);
        if (source instanceof InternalPlugin) {
            InternalPlugin other = (InternalPlugin) source;
            if (!java.util.Objects.equals(getParams(), other.getParams())) {
                setParams(other.getParams());
                changed = true;
            }
        }
        return changed;
    }


    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setParams(String params) {
        this.params = params;
    }


    public InternalPlugin(JSONObject json, Uri defaultUrl) throws JSONException {
        super(json, defaultUrl);
    }

}
