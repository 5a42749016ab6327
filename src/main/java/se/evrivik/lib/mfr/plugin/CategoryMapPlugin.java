/*
 * Category action plugin that also reads "selected_location_name" and "launch_uri" from its JSON
 * parameters, and creates a CategoryMapFragment.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.category.CategoryMapFragment;

public class CategoryMapPlugin extends CategoryActionPlugin {
    private String selectedLocationName;
    public String getSelectedLocationName() {
        return selectedLocationName;
    }

    private String launchUri;
    public String getLaunchUri() {
        return launchUri;
    }

    @Override
    public void setParams(String value) {
        // The category name and label are parsed by the superclass before this class's own fields
        // are reset and read.
        super.setParams(value);
        // Reset before parsing, so an empty or invalid parameter string leaves both null instead
        // of stale.
        selectedLocationName = null;
        launchUri = null;

        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject o = new JSONObject(value);
                // A missing key stays null because of the null fallback.
                selectedLocationName = o.optString("selected_location_name", null);
                launchUri = o.optString("launch_uri", null);
            } catch (Exception e) {
                Logger.error("Plugin " + getId() + " could not parse parameters: " + value, e);
            }
        }

    }

    public CategoryMapPlugin() {
    }

    public CategoryMapPlugin(JSONObject json, Uri jsonPath) throws JSONException {
        super(json, jsonPath);
    }

    @Override
    public CategoryMapFragment createFragment() {
        return new CategoryMapFragment();
    }
}
