/*
 * Supplies the host framework with the PFU authentication plugin. It returns the login and logout
 * title strings and declares that authentication is required. For each auth step it builds the
 * matching screen: a PfuLoginFragment to offer login, a PfuLogoutFragment for an active session
 * and a PfuLostPasswordFragment for the refresh step.
 */
package se.evrivik.lib.cgi.pfu.v1;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.cgi.pfu.R;
import se.evrivik.lib.mfr.plugin.AuthPlugin;

/**
 * Provides authentication features for the PFU implementation.
 */
public class PfuAuthPlugin extends AuthPlugin
{
    public PfuAuthPlugin() { }

    @Override
    protected int getDefaultTitleRes()
    {
        return R.string.cgi_pfu_auth_login_label;
    }

    @Override
    protected int getAltTitleRes() { return R.string.cgi_pfu_auth_logout_label; }

    /**
     * Settings come from the JSON description and package URI handled by AuthPlugin. The URL it
     * exposes is later read by the login, logout and lost-password fragments.
     */
    public PfuAuthPlugin(final JSONObject json, final Uri packageUri) throws JSONException
    {
        super(json, packageUri);
    }

    @Override
    public PfuLoginFragment createOfferAuth()
    {
        return new PfuLoginFragment();
    }

    @Override
    public PfuLogoutFragment createSessionAuth()
    {
        return new PfuLogoutFragment();
    }

    /**
     * The refresh step opens the lost-password web page rather than a native form.
     */
    @Override
    public PfuLostPasswordFragment createRefreshAuth()
    {
        return new PfuLostPasswordFragment();
    }

    @Override
    public boolean isAuthRequired()
    {
        return true;
    }
}
