package se.evrivik.lib.mfr.auth;

import android.content.DialogInterface;

import se.evrivik.lib.common.log.Logger;

/**
 * Connectivity dialog "No" button listener.
 */
class ConnectivityNoListener implements DialogInterface.OnClickListener {

    /**
     * Dialog.
     */
    final AuthTestHooks.AuthConnectivityDialog dialog;

    /**
     * Creates the button listener.
     *
     * @param dialog  Dialog.
     */
    ConnectivityNoListener(AuthTestHooks.AuthConnectivityDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * No connectivity button click.
     *
     * @param dialog  Dialog.
     * @param which   Which button clicked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reports no connectivity whatever the default is. Without a listener the choice is only
        // logged.
        Logger.debug("*** Connectivity [" + this.dialog.getCaller() + "] " + this.dialog.getServerType() + ": false");
        if (this.dialog.connectivityListener != null) {
            this.dialog.connectivityListener.onConnectivity(false);
        }
    }
}
