/*
 * Configures a login plugin, built on the BankID plugin, that offers BankID and user/password
 * sign-in with endpoints and switches read from a JSON parameter string. setParams resets every
 * setting, fills them from the JSON and rejects configurations without login or logout URIs or
 * with both methods off. The URI getters read the fields that setParams fills. The lost-password
 * address falls back to a base URI taken from pfu_uri or trimmed from the login URI. The factory
 * methods return the matching fragments, and a popup flag in the fragment arguments switches to a
 * popup login fragment.
 */
package se.evrivik.lib.cgi.pfu;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.cgi.bankid.BankIdAuthPlugin;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.mfr.plugin.Plugin;

/**
 * Authentication plugin supporting BankID and user/password login.
 */
public class PfuAuthPlugin extends BankIdAuthPlugin {

    public PfuAuthPlugin() {
    }

    /**
     * Resolve the base URI, either the configured PFU URI or one derived from the login URI.
     *
     * @return The resolved base URI or null if neither the PFU URI nor the login URI has been defined.
     */
    private String resolveBaseUri( ) {
        if( pfuUri != null ) {
            return pfuUri;
        }
        else if( loginUri == null ) {
            return null;
        }
        else {
            // Example: a login URI of "a/b/Login.aspx" is cut before ".aspx" to "a/b/Login", then
            // at the last slash to "a/b". With no slash, as in "Login.aspx", only "Login" is left.
            // A URI without ".aspx" is used unchanged as the base.
            final int ix = loginUri.indexOf( ".aspx" );

            if( ix == -1 ) {
                return loginUri;
            }
            else {
                final String s = loginUri.substring( 0, ix );
                final int ix2 = s.lastIndexOf( '/' );
                return ix2 == -1 ? s : s.substring( 0, ix2 );
            }
        }
    }

    @Override
    protected int getDefaultTitleRes( ) {
        return R.string.cgi_pfu_auth_login_label;
    }

    @Override
    protected int getAltTitleRes( ) {
        return R.string.cgi_pfu_auth_logout_label;
    }

    /**
     * Get URI for the lost password service.
     *
     * @return The resolved URI.
     */
    public String getLostPasswordUri( ) {
        if( lostPasswordUri != null ) {
            return lostPasswordUri;
        }
        else {
            final String uri = resolveBaseUri( );

            if( uri == null ) {
                return null;
            }
            else {
                // A slash is added only when missing, so both "a/b" and "a/b/" give
                // "a/b/Customer/Passwordreset.aspx/SendPasswordReminder".
                return
                    ( uri.endsWith( "/" )
                      ? uri
                      : uri + "/" )
                    + "Customer/Passwordreset.aspx/SendPasswordReminder";
            }
        }
    }

    /**
     * Get URI for the login service.
     *
     * @return The URI.
     */
    public String getLoginUri( ) {
        return loginUri;
    }

    /**
     * Get URI for the logout service.
     *
     * @return The URI.
     */
    public String getLogoutUri( ) {
        return logoutUri;
    }

    public PfuAuthPlugin( JSONObject object, Uri uri ) throws JSONException {
        super( object, uri );
    }

    @Override
    public boolean isAuthRequired( ) {
        return true;
    }

    @Override
    public PfuLostPasswordFragment createRefreshAuth( ) {
        return new PfuLostPasswordFragment( );
    }

    @Override
    public PfuRefreshFragment createTokenAuth( ) {
        return new PfuRefreshFragment( );
    }

    @Override
    public PfuLoginFragment createOfferAuth( ) {
        return new PfuLoginFragment( );
    }

    @Override
    public PfuLogoutFragment createSessionAuth( ) {
        return new PfuLogoutFragment( );
    }

    @Override
    public PluginFragment<? extends Plugin> createFragment(
        Bundle args ) {
        // Null arguments or an absent flag fall through to the inherited fragment choice.
        if( args != null &&
            args.getBoolean(
                "se.evrivik.lib.mfr.auth.Popup",
                false ) ) {
            return new LoginPopupFragment( );
        }
        else {
            return super.createFragment( args );
        }
    }

    /**
     * Is bankId authentication enabled?
     *
     * @return True/false.
     */
    public boolean isBankIdEnabled( ) {
        return bankIdEnabled;
    }

    /**
     * Is user-pwd authentication enabled?
     *
     * @return True/false.
     */
    public boolean isUserPwdEnabled( ) {
        return userPwdEnabled;
    }

    @Override
    public void setParams( String params ) {
        // Every setting is reset first, so values from an earlier call cannot linger when a key is
        // absent. Both methods start enabled, so a missing switch means enabled.
        super.setParams( params );
        loginUri = null;
        logoutUri = null;
        lostPasswordUri = null;
        pfuUri = null;
        bankIdEnabled = true;
        userPwdEnabled = true;
        // Empty or null params skip parsing, which leaves loginUri null and makes the check below
        // throw.
        if( !TextUtils.isEmpty( params ) ) {
            try {
                JSONObject obj = new JSONObject( params );
                loginUri =
                    JsonUtils.getStringOrNull(
                        obj,
                        "pfu_login_uri" );
                logoutUri =
                    JsonUtils.getStringOrNull(
                        obj,
                        "pfu_logout_uri" );
                lostPasswordUri =
                    JsonUtils.getStringOrNull(
                        obj,
                        "pfu_lost_password_uri" );
                pfuUri =
                    JsonUtils.getStringOrNull(
                        obj,
                        "pfu_uri" );
                // Any nonzero integer enables the method. A non-integer value throws inside the
                // try and is handled by the catch.
                if( obj.has( "bankid_enabled" ) ) {
                    bankIdEnabled =
                        obj.getInt( "bankid_enabled" ) != 0;
                }
                if( obj.has( "userpwd_enabled" ) ) {
                    userPwdEnabled =
                        obj.getInt( "userpwd_enabled" ) != 0;
                }
            }
            catch( Exception ex ) {
                Logger.error(
                    "Plugin " + getId( ) +
                    " could not parse parameters: " + params,
                    ex );
            }
        }
        if( loginUri == null ) {
            throw new IllegalArgumentException(
                "Required parameter" +
                " 'pfu_login_uri' not found!" );
        }
        if( logoutUri == null ) {
            throw new IllegalArgumentException(
                "Required parameter" +
                " 'pfu_logout_uri' not found!" );
        }
        // At least one sign-in method must stay enabled, for example bankid_enabled 0 with
        // userpwd_enabled 0 is rejected.
        if( !bankIdEnabled && !userPwdEnabled ) {
            throw new IllegalArgumentException(
                "All authentication methods disabled" );
        }
    }

    /**
     * These fields are assigned only in setParams. pfuUri takes precedence over the login URI when
     * resolving the base URI.
     */
    private String loginUri;
    private String logoutUri;
    private boolean bankIdEnabled;
    private boolean userPwdEnabled;
    private String lostPasswordUri;
    private String pfuUri;

}
