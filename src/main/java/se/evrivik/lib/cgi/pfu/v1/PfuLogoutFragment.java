/*
 * Logs the user out of PFU and tells the server only when credentials are being saved. cancelAuth
 * loads the stored credentials and starts a PfuLogoutTask against logoutUri. The task's result
 * arrives in onActivityResult and goes to onLogoutDone. Without saved credentials, logout finishes
 * locally at once as a success.
 */
package se.evrivik.lib.cgi.pfu.v1;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import se.evrivik.lib.cgi.pfu.R;
import se.evrivik.lib.common.RequestCodeRegistry;
import se.evrivik.lib.mfr.auth.AuthStorage;
import se.evrivik.lib.mfr.auth.Credentials;
import se.evrivik.lib.mfr.auth.LogoutFragment;

public class PfuLogoutFragment extends LogoutFragment<PfuAuthPlugin>
{
    /**
     * Lets onActivityResult tell the logout task's result apart from results handled by the base
     * class.
     */
    private static final int LOGOUT_REQUEST_CODE = RequestCodeRegistry.getRequestCode(
            "se.evrivik.lib.cgi.pfu.PfuLogoutFragment.Logout");

    private Uri logoutUri;

    /**
     * Returns the stored credentials for authId, or null when the user chose not to save them.
     */
    private Credentials setupButtons()
    {
        boolean saveCredentials = AuthStorage.shouldSaveCredentials(getActivity(), authId);

        if (!saveCredentials) return null;

        Credentials auth = new Credentials();
        AuthStorage.loadCredentials(getActivity(), authId, auth);
        return auth;
    }

    @Override
    protected String getAuthLabel()
    {
        return getString(R.string.cgi_pfu_auth_logout_header);
    }

    @Override
    protected String getLogoutMessage()
    {
        return getString(R.string.cgi_pfu_logout_message);
    }

    @Override
    protected void cancelAuth()
    {
        Credentials auth = setupButtons();

        if (auth != null)
        {
            new PfuLogoutTask(getNavigator(), authState, false, LOGOUT_REQUEST_CODE,
                    logoutUri, auth).execute();
        }
        else
        {
            onLogoutDone(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == LOGOUT_REQUEST_CODE)
        {
            // PfuLogoutTask delivers Activity.RESULT_OK for a success status and the raw status
            // otherwise. Any failure, including a status of 0, therefore counts as unsuccessful.
            onLogoutDone(resultCode == Activity.RESULT_OK);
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
            // Replaces every "OpenService" in the plugin URL with "logout"; a URL without that
            // text is used unchanged. logoutUri stays null when no plugin is found.
            logoutUri = Uri.parse(plugin.getUrl().replace("OpenService", "logout"));
        }
    }
}
