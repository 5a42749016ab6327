package se.evrivik.lib.cgi.pfu;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.plugin.InternalPlugin;

/**
 * Plugin model for the PFU service.
 */
public class PfuPlugin
        extends InternalPlugin {

    private String uri;
    private String service;

    public PfuPlugin() {
    }

    public String getService() {
        return service;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Both fields are cleared first so a new parse never keeps stale values. A parse failure is
     * only logged, after which the missing uri is reported before the missing service.
     */
    @Override
    public void setParams(final String params) {
        super.setParams(params);

        this.uri = null;
        this.service = null;

        if (!TextUtils.isEmpty(params)) {
            try {
                JSONObject json = new JSONObject(params);
                uri = JsonUtils.getStringOrNull(json, "uri");
                service = JsonUtils.getStringOrNull(json, "service");
            } catch (Exception e) {
                Logger.error("Plugin " + getId() + " could not parse parameters: " + params, e);
            }
        }

        if (uri == null) {
            throw new IllegalArgumentException("Required parameter 'uri' not found!");
        }

        if (service == null) {
            throw new IllegalArgumentException("Required parameter 'service' not found!");
        }
    }

    /**
     * Parse the specified JSON representation of an internal plugin and prepare to construct
     * instances.
     *
     * @param config JSON config of the plugin.
     * @param context page context.
     * @throws JSONException If the JSON representation of the plugin could not be parsed.
     */
    public PfuPlugin(final JSONObject config, final Uri context)
            throws JSONException {
        // Fields are filled by setParams, not here.
        super(config, context);
    }

    @Override
    public PfuWebViewFragment createFragment() {
        // Each call returns a new fragment.
        return new PfuWebViewFragment();
    }
}
