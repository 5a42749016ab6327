/*
 * Keeps one setting, the module's base URL as a Uri. parseOptions finds the "url" option by a
 * case-insensitive match against UrlOption and converts its value with Plugin.getUri. updateFrom
 * copies the URL from another BaseUrlPlugin when it differs, and combines that change flag with
 * the superclass result.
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
 * Plugin holding a single "url" option with the base URL of the module.
 */
public class BaseUrlPlugin extends Plugin {
    public BaseUrlPlugin() {
    }

    private enum UrlOption {
        URL
    }

    private Uri url;

    @SuppressWarnings("unused")
    public Uri getUrl() {
        return url;
    }

    @Override
    protected void parseOptions(JSONArray options) throws JSONException {

        // Starts as null, so an options array with no "url" entry clears any earlier URL.
        Uri url = null;

        for (int n = 0; n < options.length(); n++) {
            JSONObject o = options.getJSONObject(n);
            String name = JsonUtils.getStringOrNull(o.getJSONObject("Pluginoption"), "name");

            try {
                // An unrecognised name makes valueOf throw IllegalArgumentException, which is
                // logged and skipped. When "url" is repeated, the last one is kept.
                UrlOption option = UrlOption.valueOf(name.toUpperCase(Locale.US));
                switch (option) {
                    case URL:
                        url = Plugin.getUri(o, "value");
                        break;
                }
            } catch (IllegalArgumentException e) {
                Logger.warn("Unknown base url plugin option name: " + name, e);
            }
        }

        setUrl(url);
    }

    @Override
    public boolean updateFrom(Plugin other) {
        boolean changed = super.updateFrom(other);

        if (other instanceof BaseUrlPlugin) {
            BaseUrlPlugin o = (BaseUrlPlugin) other;
            // Objects.equals compares the Uri values and treats two nulls as equal, so only a real
            // difference marks the plugin as changed.
            if (!java.util.Objects.equals(getUrl(), o.getUrl())) {
                setUrl(o.getUrl());
                changed = true;
            }
        }

        return changed;
    }

    public void setUrl(Uri url) {
        this.url = url;
    }

    public BaseUrlPlugin(JSONObject json, Uri jsonPath) throws JSONException {
        super(json, jsonPath);
    }
}
