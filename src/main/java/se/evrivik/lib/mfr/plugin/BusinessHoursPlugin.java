/*
 * Category action plugin whose createFragment returns a BusinessHoursFragment; the category name
 * and label come from CategoryActionPlugin's parameter parsing, and both constructors pass
 * through.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.mfr.businesshours.BusinessHoursFragment;

public class BusinessHoursPlugin extends CategoryActionPlugin {
    public BusinessHoursPlugin() {
    }

    public BusinessHoursPlugin(JSONObject json, Uri jsonPath) throws JSONException {
        super(json, jsonPath);
    }

    @Override
    public BusinessHoursFragment createFragment() {
        return new BusinessHoursFragment();
    }
}
