/*
 * Turns the plugin's parameter string into a list of AboutItem entries and exposes it through
 * getItems. setParams first hands the raw string to the superclass, then reads the "items" array
 * of the JSON object. Each element becomes an AboutItem. The list is built in a local variable and
 * assigned only at the end. A malformed element is logged and skipped, while the rest of the list
 * is kept.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.AboutFragment;

/**
 * Plugin that lists about items parsed from the "items" array of its parameters.
 */

public class AboutPlugin extends InternalPlugin {

    /**
     * Null when the parameters are empty or unparseable, or have no "items" array. An empty list
     * when "items" exists but is empty or every element failed.
     */
    private List<AboutItem> items;
    public List<AboutItem> getItems() {
        return items;
    }

    @Override
    public void setParams(String value) {
        super.setParams(value);
        List<AboutItem> items = null;
        if (!TextUtils.isEmpty(value)) {
            try {
                // optJSONArray returns null instead of throwing when "items" is missing or is not
                // an array.
                JSONArray items2 = new JSONObject(value).optJSONArray("items");
                if (items2 != null) {
                    items = new ArrayList<>();
                    for (int n = 0; n < items2.length(); n++) {
                        // A per-element catch: for items [{...}, 5, {...}], getJSONObject throws
                        // on the 5, which is logged, and the list ends with two entries.
                        try {
                            items.add(new AboutItem(items2.getJSONObject(n)));
                        } catch (JSONException e) {
                            Logger.error("Error parsing about item from JSON", e);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("Plugin " + getId() + " could not parse parameters: " + value, e);
            }
        }
        // Runs on every call, so a later empty or invalid string replaces an earlier list with
        // null.
        this.items = items;

    }

    @SuppressWarnings({"unused"})
    public static class AboutItem {
        private String header;
        private String footer;
        private String data;
        private String uri;
        private String uriTitle;

        public String getData() {
            return data;
        }

        public String getFooter() {
            return footer;
        }

        public String getHeader() {
            return header;
        }

        public String getUri() {
            return uri;
        }

        public String getUriTitle() {
            return uriTitle;
        }

        public AboutItem(String header, String footer, String data, String uri, String uriTitle) {
            this.header = header;
            this.footer = footer;
            this.data = data;
            this.uri = uri;
            this.uriTitle = uriTitle;
        }

        // optString with a null fallback leaves a missing key as null rather than an empty string,
        // so callers must handle null in every field.
        public AboutItem(JSONObject item) {
            header = item.optString("header", null);
            footer = item.optString("footer", null);
            data = item.optString("data", null);
            uri = item.optString("uri", null);
            uriTitle = item.optString("uri_title", null);
        }
    }

    @Override
    public AboutFragment createFragment() {
        return new AboutFragment();
    }

    public AboutPlugin() {
    }

    public AboutPlugin(JSONObject json, Uri jsonPath) throws JSONException {
        super(json, jsonPath);
    }
}
