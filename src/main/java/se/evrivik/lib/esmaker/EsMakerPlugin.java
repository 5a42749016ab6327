/*
 * Holds the connection and display settings for one plugin instance, parsed from a JSON parameter
 * string, and picks the screen to open. setParams resets every field to its default and then reads
 * the required base_url, apikey and portalkey entries followed by the optional ones. The getters
 * expose the current values. createFragment(Bundle) opens a SurveyFragment when the arguments
 * already name a publication or when a publication id was configured, and otherwise leaves the
 * choice to the superclass.
 */
package se.evrivik.lib.esmaker;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.mfr.plugin.InternalPlugin;
import se.evrivik.lib.mfr.plugin.Plugin;

public class EsMakerPlugin extends InternalPlugin {
    private String baseUrl;
    private String apiKey;
    private String portalKey;
    private String publicationId;
    private String publicationTag;
    private int maxHorizontalAlternatives;
    private int maxHeaderLength;

    public EsMakerPlugin() {

    }

    public EsMakerPlugin(JSONObject config, Uri iconBaseUri) throws JSONException {
        super(config, iconBaseUri);
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getMaxHeaderLength() {
        return maxHeaderLength;
    }

    public int getMaxHorizontalAlternatives() {
        return maxHorizontalAlternatives;
    }

    public String getPortalKey() {
        return portalKey;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public String getPublicationTag() {
        return publicationTag;
    }

    @Override
    public PluginFragment<? extends Plugin> createFragment(Bundle args) {
        PluginFragment<? extends Plugin> fragment = null;

        // With null args no survey is chosen, so the call falls through to
        // super.createFragment(null).
        if( args != null) {
            if(args.containsKey("se.evrivik.lib.esmaker.SurveyFragment.PublicationId")) {
                fragment = new SurveyFragment();
            } else if( getPublicationId() != null) {
                args.putString("se.evrivik.lib.esmaker.SurveyFragment.PublicationId", getPublicationId());
                fragment = new SurveyFragment();
            }
        }
        if(fragment == null) {
            fragment = super.createFragment(args);
        }
        return fragment;
    }

    @Override
    public PublicationsFragment createFragment() {
        return new PublicationsFragment();
    }

    @Override
    public void setParams(String params) {
        super.setParams(params);

        // Resetting first means that calling again with empty params drops earlier values instead
        // of keeping them.
        baseUrl = null;
        apiKey = null;
        portalKey = null;
        publicationId = null;
        publicationTag = null;
        maxHorizontalAlternatives = 6;
        maxHeaderLength = 3;

        if( !TextUtils.isEmpty(params)) {
            try {
                JSONObject parm = new JSONObject(params);
                // getString throws when a required key is missing. The catch then leaves any
                // earlier fields already set and the later ones at their defaults.
                baseUrl = parm.getString("base_url");
                apiKey = parm.getString("apikey");
                portalKey = parm.getString("portalkey");
                publicationId = parm.optString("publication_id", null);
                publicationTag = parm.optString( "publication_tag", null);
                // For example, {"base_url":"u","apikey":"a","portalkey":"p"} leaves the matrix
                // limits at 6 and 3 and both publication fields null.
                maxHorizontalAlternatives = parm.optInt("matrix_max_horizontal_alternatives", 6);
                maxHeaderLength = parm.optInt("matrix_max_header_length", 3);

            } catch(Exception ex) {
                // params hold the api and portal keys, so they are not logged
                Logger.error("Plugin " + getId() + " could not parse parameters", ex);
            }
        }
    }

}
