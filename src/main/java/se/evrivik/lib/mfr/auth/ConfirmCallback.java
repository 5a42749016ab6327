/*
 * Connectivity callback for cancelling a login: when online, it first records CANCELLED as the
 * auth result and sends the report.
 */
package se.evrivik.lib.mfr.auth;

class ConfirmCallback
  implements AuthTestHooks.ConnectivityCallback
{
    final  LoginFragment owner;

    ConfirmCallback(LoginFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onConnectivity(boolean connected)
    {
        if (connected)
        {
            owner.authResult = AuthResult.CANCELLED;
            owner.sendAuthReport();
        }

        // Runs in both cases, so the fragment cancels even when offline and no report is sent.
        owner.onCancelled();
    }
}
