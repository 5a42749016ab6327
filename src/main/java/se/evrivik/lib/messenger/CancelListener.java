/*
 * Reacts to a dialog being cancelled by asking the owner of the given SecurityInstallCallback to
 * show its security provider error.
 */
package se.evrivik.lib.messenger;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener
{
    final SecurityInstallCallback host;

    CancelListener(final SecurityInstallCallback host)
    {
        this.host = host;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        host.owner.showSecurityProviderError();
    }
}
