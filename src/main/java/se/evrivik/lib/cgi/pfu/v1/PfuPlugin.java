/*
 * Describes an embedded PFU component whose parameters name the service to open. setParams parses
 * the parameter JSON for its "service" value. PfuWebViewFragment, supplied by createFragment,
 * later reads that value through getService.
 */
package se.evrivik.lib.cgi.pfu.v1;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.plugin.InternalPlugin;

/**
 * Provides support for embedding external PFU components.
 */
public class PfuPlugin extends InternalPlugin
{
    private String service;

    //----------------------------------------------------------------------------------------------
    public PfuPlugin() { }

    //----------------------------------------------------------------------------------------------
    public String getService()
    {
        return service;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void setParams(final String params)
    {
        super.setParams(params);
        // Cleared first, so empty or invalid parameters do not keep the service from an earlier
        // call.
        service = null;

        if (!TextUtils.isEmpty(params))
        {
            try
            {
                final JSONObject o = new JSONObject(params);
                // For params {"service":"abc"} the service becomes "abc". A missing key or bad
                // JSON throws, is logged, and leaves service null.
                service = o.getString("service");
            }
            catch (final Exception e)
            {
                Logger.warn("Plugin " + getId() + " could not parse parameters: " + params, e);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    public PfuPlugin(final JSONObject json, final Uri packageUri) throws JSONException
    {
        super(json, packageUri);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public PfuWebViewFragment createFragment()
    {
        return new PfuWebViewFragment();
    }
}
