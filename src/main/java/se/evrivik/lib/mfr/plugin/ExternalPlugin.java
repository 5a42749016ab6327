/*
 * Plugin that launches another app through an Android intent rather than a web view. parseOptions
 * takes the native_url option out of the plugin's option list and hands every other option to
 * BaseUrlPlugin, which still parses its own URL. At launch, resolveIntent tries the native URI
 * first and the base URL second, and returns the first intent the package manager can route to an
 * activity. updateFrom copies the native URI across from a refreshed copy of the same plugin.
 */
package se.evrivik.lib.mfr.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.net.URISyntaxException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.log.Logger;

/**
 * A plugin that opens an external app instead of a web-view.
 */
public class ExternalPlugin extends BaseUrlPlugin {

    /**
     * Intent URI for the external app. It is null when the options held no native_url entry, and
     * resolveIntent then falls back to the base URL.
     */
    private Uri nativeUrl;

    /**
     * Option names this class handles itself, matched after upper-casing, so "native_url" in the
     * JSON selects NATIVE_URL.
     */
    enum ExternalOption {
        NATIVE_URL,
    }

    public ExternalPlugin() {
    }

    public Uri getNativeUrl() {
        return nativeUrl;
    }

    @Override
    protected void parseOptions(JSONArray options) throws JSONException {
        // Options not recognised here are collected into baseOptions and parsed by the superclass
        // afterwards. nativeUrl starts as null, so a list without native_url clears any earlier
        // value.
        final JSONArray baseOptions = new JSONArray();
        Uri nativeUrl = null;
        for (int i = 0; i < options.length(); i++) {
            final JSONObject optionObj = options.getJSONObject(i);
            final JSONObject pluginOption = optionObj.getJSONObject("Pluginoption");
            final String name =
                    JsonUtils.getStringOrNull(pluginOption, "name");
            try {
                final ExternalOption option = ExternalOption.valueOf(name.toUpperCase(Locale.US));
                switch (option) {
                    case NATIVE_URL:
                        nativeUrl = getUri(optionObj, "value");
                        break;
                }
            } catch (IllegalArgumentException exc) {
                // valueOf throws IllegalArgumentException for any name outside the enum, which is
                // how a base-class option is detected and passed on unchanged.
                baseOptions.put(optionObj);
            }
        }
        setNativeUrl(nativeUrl);
        super.parseOptions(baseOptions);
    }

    @Override
    public boolean updateFrom(Plugin source) {
        // Returns true when the base fields or the native URI changed. Objects.equals treats two
        // null URIs as equal, so no change is reported in that case.
        boolean changed = super.updateFrom(source);
        if (source instanceof ExternalPlugin) {
            final ExternalPlugin other = (ExternalPlugin) source;
            if (!java.util.Objects.equals(getNativeUrl(), other.getNativeUrl())) {
                setNativeUrl(other.getNativeUrl());
                changed = true;
            }
        }
        return changed;
    }

    public void setNativeUrl(Uri nativeUrl) {
        this.nativeUrl = nativeUrl;
    }


    public ExternalPlugin(JSONObject json, Uri defaultUrl) throws JSONException {
        super(json, defaultUrl);
    }


    /**
     * Walks the URIs in order, skipping nulls, and returns the first that both parses as an intent
     * URI and resolves to an installed activity. A URI that fails to parse is logged and skipped
     * without ending the search, and null comes back when none qualifies.
     */
    private static Intent findResolvableIntent(Context context, Uri... urls) {
        for (Uri uri : urls) {
            if (uri != null) {
                final String uriString = String.valueOf(uri);
                try {
                    final Intent intent = Intent.parseUri(uriString, 0);
                    final PackageManager mgr = context.getPackageManager();
                    // MATCH_DEFAULT_ONLY limits the match to activities that accept the default
                    // category, which startActivity needs for an implicit intent.
                    if (mgr.resolveActivity(intent,
                            PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        return intent;
                    }
                } catch (URISyntaxException e) {
                    Logger.warn("Could not parse intent URI '" + uriString + "'", e);
                }
            }
        }
        return null;
    }

    /**
     * Attempt to resolve an intent for this plugin.
     *
     * @param context An android context.
     * @return An intent that can be used to launch the plugin in an external application or
     * web-view, or null if not possible.
     */
    @Override
    public Intent resolveIntent(Context context) {
        // The native URI is tried before the plugin's own URL, so an installed app wins over the
        // URL whenever both resolve.
        return findResolvableIntent(context, getNativeUrl(), getUrl());
    }

}
