/*
 * Abstract base for plugins configured by a category. setParams passes the raw string to the
 * superclass, then reads "category_name" and "category_label" from it. Each subclass shown here
 * calls super.setParams first and then parses the same string again for its own keys.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;

public abstract class CategoryActionPlugin extends InternalPlugin {
    private String categoryName;
    /**
     * Returns the value read from "category_name".
     */
    public String getCategoryQuery() {
        return categoryName;
    }

    private String categoryLabel;
    public String getCategoryLabel() {
        return categoryLabel;
    }

    @Override
    public void setParams(String value) {
        super.setParams(value);
        // Reset before parsing, so empty or invalid input yields null fields instead of stale
        // ones.
        categoryName = null;
        categoryLabel = null;

        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject o = new JSONObject(value);
                categoryName = o.optString("category_name", null);
                categoryLabel = o.optString("category_label", null);
            } catch (Exception e) {
                Logger.error("Plugin " + getId() + " could not parse parameters: " + value, e);
            }
        }
    }

    public CategoryActionPlugin() {
    }

    public CategoryActionPlugin(JSONObject json, Uri jsonPath) throws JSONException {
        super(json, jsonPath);
    }
}
