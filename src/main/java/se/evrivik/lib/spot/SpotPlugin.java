package se.evrivik.lib.spot;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.mfr.registration.RegistrationRequest;
import se.evrivik.lib.mfr.plugin.InternalPlugin;

public class SpotPlugin extends InternalPlugin
{


    /**
     * Spot state manager.
     */
    private SpotSettings                                spotManager;

    /**
     * Region associated with this plugin.
     */
    private String                                      region;

    /**
     * Listener for spot price state updates.
     */
    private SpotSettings.SettingsListener                           spotListener = new SpotSettingsListener( this );

    /**
     * Handler for events from the application request queue.
     */
    private common.event.core.dispatch.Dispatcher.Listener<RegistrationRequest>                    eventListener = new SpotSaveHandler( this );


    /**
     * Initialize the plugin.
     */
    public SpotPlugin ()
    {
    }

    /**
     * Perform registration and initiate the plugin.
     */
    @Override
    public void onAdded ()
    {
        final MfrApplication                                        app;
        app = MfrApplication.getInstance();
        // onRemoved detaches these same listener instances, so the fields must not be reassigned
        // while the plugin is added.
        getSpotManager().addListener( spotListener );
        app.getRequestQueue().addListener( eventListener );
    }


    /**
     * Perform cleanup when un-registering the plugin.
     */
    @Override
    public void onRemoved ()
    {
        final MfrApplication                                        app;
        app = MfrApplication.getInstance();
        // Creates and loads the manager if it does not exist yet.
        getSpotManager().removeListener( spotListener );
        app.getRequestQueue().removeListener( eventListener );
    }

    /**
     * Return the spot price manager for this plugin, creating it on first use.
     */
    public SpotSettings getSpotManager ()
    {
        final MfrApplication                                        app;
        // Created once; the region is read only here, so a region set by a later setParams call
        // does not reach a manager that already exists.
        if ( spotManager == null ) {
            app = MfrApplication.getInstance();
            spotManager = SpotSettings.getInstance( app, getRegion( app ) );
            spotManager.loadSettings( app );
        }
        return spotManager;
    }

    /**
     * Return the region associated with this plugin.
     *
     * @param  context  Context used for localization.
     */
    public String getRegion ( Context context )
    {
        // A null region means no "region" key was given, so the localized default is used.
        return ( region != null ) ? region : context.getString( R.string.spot_settings_region_default );
    }


    /**
     * Parse the plugin parameters.
     *
     * @param  params   Plugin parameters.
     */
    @Override
    public void setParams ( String params )
    {
        super.setParams( params );
        // Cleared first so a region from earlier parameters never survives; empty or unparsable
        // parameters leave getRegion on the localized default.
        region = null;
        if ( !TextUtils.isEmpty( params ) ) {
            try {
                JSONObject                                          json;
                json = new JSONObject( params );
                if ( json.has( "region" ) ) {
                    region = json.getString( "region" );
                }
            } catch ( Exception ignore ) {
                // Parse failures are logged and swallowed, so region stays null and the plugin
                // keeps working with the default.
                Logger.error( "Plugin " + getId() + " could not parse parameters: " + params, ignore );
            }
        }
    }


    /**
     * Construct and initialize a new fragment for handling the settings of this plugin.
     *
     * @return          New plugin settings fragment.
     */
    @Override
    public SpotPriceFragment createFragment ()
    {
        return new SpotPriceFragment();
    }


    /**
     * Construct and initialize a new view fragment to represent this plugin.
     *
     * @return          New plugin view fragment.
     */
    @Override
    public SpotSettingsFragment createSecondaryFragment ()
    {
        return new SpotSettingsFragment();
    }

    public SpotPlugin (JSONObject json, Uri iconUri) throws JSONException {
        super(json, iconUri);
    }


    @Override
    public boolean isRegionBased() {
        return true;
    }
}
