/*
 * Reads "category_name" and "launch_uri" from its JSON parameter string after passing the string
 * to the superclass, and creates a CategoriesFragment.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.category.CategoriesFragment;

public class CategoriesPlugin extends InternalPlugin {

    /**
     * Filled from the "category_name" parameter and returned by getCategoryQuery.
     */
    private String categoryName;
    public String getCategoryQuery() {
        return categoryName;
    }

    private String launchUri;
    public String getLaunchUri() {
        return launchUri;
    }

    @Override
    public void setParams(String value) {
        super.setParams(value);
        // Both fields are reset before parsing. An empty or malformed string then leaves them null
        // instead of keeping values from an earlier call.
        categoryName = null;
        launchUri = null;

        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject o = new JSONObject(value);
                // optString with a null fallback keeps an absent key as null.
                categoryName = o.optString("category_name", null);
                launchUri = o.optString("launch_uri", null);
            } catch (Exception e) {
                Logger.error("Plugin " + getId() + " could not parse parameters: " + value, e);
            }
        }

    }

    @Override
    public CategoriesFragment createFragment() {
        return new CategoriesFragment();
    }

    public CategoriesPlugin() {
    }

    public CategoriesPlugin(JSONObject json, Uri jsonPath) throws JSONException {
        super(json, jsonPath);
    }
}
