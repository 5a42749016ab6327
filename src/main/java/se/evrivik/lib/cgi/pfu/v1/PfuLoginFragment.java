/*
 * Shows the PFU login form and turns its input into a server login. Stored credentials are copied
 * into the login and password fields. onLoginCompleted reads them back and, when both are filled
 * in, starts a PfuLoginTask against the auth plugin's URL. The task reports back through
 * onActivityResult under LOGIN_REQUEST_CODE. There the code is mapped with PfuLoginResult to a
 * logged-in result, a server error or an on-screen message. serviceUri and serviceName are filled
 * in onCreate and stay null when no plugin is found.
 */
package se.evrivik.lib.cgi.pfu.v1;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import se.evrivik.lib.cgi.pfu.R;
import se.evrivik.lib.common.RequestCodeRegistry;
import se.evrivik.lib.mfr.auth.AuthData;
import se.evrivik.lib.mfr.auth.AuthResult;
import se.evrivik.lib.mfr.auth.AuthStorage;
import se.evrivik.lib.mfr.auth.Credentials;
import se.evrivik.lib.mfr.auth.LoginFragment;

/**
 * Provides PFU login features.
 */
public class PfuLoginFragment extends LoginFragment<PfuAuthPlugin>
{
    //----------------------------------------------------------------------------------------------
    private static final int LOGIN_REQUEST_CODE = RequestCodeRegistry.getRequestCode(
            "se.evrivik.lib.cgi.pfu.PfuLoginFragment.Login");

    /**
     * Endpoint for the login POST, parsed from the auth plugin URL in onCreate.
     */
    private Uri serviceUri;
    /**
     * Sent as the service field of the login JSON; taken from the plugin's app id.
     */
    private String serviceName;

    @Override
    protected String getAuthLabel()
    {
        return getString(R.string.cgi_pfu_auth_login_header);
    }

    @Override
    protected void unregisterReportListener()
    {
        super.unregisterReportListener();

        // Runs after the base teardown and prefills the form from what AuthStorage holds for this
        // authId, so a saved login shows up again.
        Credentials auth = new Credentials();
        AuthStorage.loadCredentials(getActivity(), authId, auth);
        loginField.setText(auth.login);
        passwordField.setText(auth.password);
    }

    @Override
    protected CharSequence getLoginHint()
    {
        return getString(R.string.cgi_pfu_login_field_hint);
    }

    @Override
    protected CharSequence getLoginLabel()
    {
        return getString(R.string.cgi_pfu_login_label);
    }

    @Override
    protected String getLoginMessage()
    {
        return getString(R.string.cgi_pfu_login_message);
    }

    @Override
    protected CharSequence getLostPasswordLabel()
    {
        return getText(R.string.cgi_pfu_lost_password_label);
    }

    @Override
    protected CharSequence getPasswordLabel()
    {
        return getString(R.string.cgi_pfu_password_label);
    }

    @Override
    protected CharSequence getSaveCredentialsLabel()
    {
        return getString(R.string.cgi_pfu_save_credentials_label);
    }

    @Override
    protected void onLoginCompleted()
    {
        Credentials auth = getAuthManager();
        // Both fields must be non-empty. Whitespace counts as content, since TextUtils.isEmpty
        // only checks for null or length zero.
        boolean ok = !TextUtils.isEmpty(auth.login) && !TextUtils.isEmpty(auth.password);

        if (ok)
        {
            // The task shows no progress (false). Its result comes back through onActivityResult
            // with LOGIN_REQUEST_CODE.
            new PfuLoginTask(getNavigator(), authState, false, LOGIN_REQUEST_CODE, serviceUri,
                    serviceName, auth).execute();
        }
        else
        {
            showFinalError(getString(R.string.mfr_auth_login_error_missing_credentials));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == LOGIN_REQUEST_CODE)
        {
            AuthResult response = AuthResult.CANCELLED;

            // The code is what PfuLoginTask delivered: a PfuLoginResult code, or the raw HTTP
            // status for an unrecognised reply. For example 30 maps to WrongUserOrPassword, while
            // 500 has no match and becomes Unknown.
            PfuLoginResult result = PfuLoginResult.fromCode(resultCode);
            switch (result)
            {
                case Ok:
                {
                    AuthData authData = new AuthData(authId);
                    // getAuthManager rereads the text fields, so the user id is whatever the login
                    // field holds now.
                    authData.setUserId(getAuthManager().login);
                    onLoginResult(AuthResult.LOGGED_IN, authData, null);
                    return;
                }
                case Unknown:
                    // The raw code is passed as text, e.g. "500" for that HTTP status or "-1" when
                    // no response arrived.
                    onLoginResult(AuthResult.SERVER_ERROR, null, Integer.toString(resultCode));
                    return;
            }

            // Reached for NoService, AccountLocked, WrongUserOrPassword and ParseFailed, each of
            // which has a message resource. Unknown returns earlier, so its resource id of -1 is
            // never looked up here.
            showFinalError(getString(result.getMessageResId()));
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        PfuAuthPlugin plugin = getPlugin();
        if (plugin != null)
        {
            serviceUri = Uri.parse(plugin.getUrl());
            serviceName = plugin.getAppId();
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected Credentials getAuthManager()
    {
        // Builds a new Credentials from the current field text on every call; nothing is cached.
        return new Credentials(loginField.getText().toString(), passwordField.getText().toString());
    }
}
