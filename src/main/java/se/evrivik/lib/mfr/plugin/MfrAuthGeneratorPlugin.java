/*
 * Internal plugin whose params JSON may carry a default_text string, decoded by setParams whenever
 * params change. Its fragment is an MfrGeneratorFragment.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.auth.MfrGeneratorFragment;

public class MfrAuthGeneratorPlugin extends InternalPlugin {

    private String defaultText;

    public MfrAuthGeneratorPlugin() {
    }

    public String getDefaultText() {
        return defaultText;
    }

    @Override
    public void setParams(String params) {
        super.setParams(params);
        // Cleared first, so params without default_text, or params that fail to parse, leave
        // defaultText null rather than keeping the previous value.
        defaultText = null;
        if (!TextUtils.isEmpty(params)) {
            try {
                final JSONObject json = new JSONObject(params);
                // The has() check keeps a missing key at null instead of taking optString's
                // empty-string fallback.
                if (json.has("default_text")) {
                    defaultText = json.optString("default_text");
                }
            } catch (Exception exc) {
                Logger.error("Plugin " + getId() + " could not parse parameters: " + params,
                        exc);
            }
        }
    }

    public MfrAuthGeneratorPlugin(JSONObject json, Uri defaultUrl) throws JSONException {
        super(json, defaultUrl);
    }


    @Override
    public MfrGeneratorFragment createFragment() {
        return new MfrGeneratorFragment();
    }

}
