/*
 * Category action plugin that also reads a "map_launch_uri" string and a "confirm_call" flag, and
 * creates a CategoryContentsFragment.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.category.CategoryContentsFragment;

public class CategoryContentsPlugin extends CategoryActionPlugin {

    private boolean confirmCall;
    public boolean isConfirmCall() {
        return confirmCall;
    }

    private String mapLaunchUri;
    public String getMapLaunchUri() {
        return mapLaunchUri;
    }

    @Override
    public void setParams(String value) {
        // The superclass fills the category name and label first; the same string is then parsed
        // again here for this class's own keys.
        super.setParams(value);
        mapLaunchUri = null;
        // Defaults to true. It becomes false only when "confirm_call" is present and equals 0; for
        // example, 0 gives false, while 1 or 2 gives true.
        confirmCall = true;

        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject o = new JSONObject(value);
                mapLaunchUri = o.optString("map_launch_uri", null);
                if (o.has("confirm_call")) {
                    // A value getInt cannot read as a number throws. The exception is logged,
                    // mapLaunchUri keeps what was already read, and confirmCall stays true.
                    confirmCall = o.getInt("confirm_call") != 0;
                }
            } catch (Exception e) {
                Logger.error("Plugin " + getId() + " could not parse parameters: " + value, e);
            }
        }

    }

    public CategoryContentsPlugin() {
    }

    public CategoryContentsPlugin(JSONObject json, Uri jsonPath) throws JSONException {
        super(json, jsonPath);
    }

    @Override
    public CategoryContentsFragment createFragment() {
        return new CategoryContentsFragment();
    }
}
