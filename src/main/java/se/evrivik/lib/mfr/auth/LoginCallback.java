/*
 * Connectivity callback for a login attempt: when connected it completes the login on the owning
 * fragment, and otherwise it shows the offline error as the final error instead.
 */
package se.evrivik.lib.mfr.auth;

import se.evrivik.lib.messenger.R;

class LoginCallback
  implements AuthTestHooks.ConnectivityCallback
{
    final  LoginFragment owner;

    LoginCallback(LoginFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onConnectivity(boolean connected)
    {
        if (connected)
        {
            owner.onLoginCompleted();
        }
        else
        {
            owner.showFinalError(owner.getString(R.string.mfr_auth_login_error_offline));
        }
    }
}
