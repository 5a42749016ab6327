package se.evrivik.lib.mfr.auth;

import android.content.DialogInterface;

/**
 * Connectivity dialog default button listener.
 */
class ConnectivityYesListener implements DialogInterface.OnClickListener {

    /**
     * Dialog.
     */
    final AuthTestHooks.AuthConnectivityDialog dialog;

    /**
     * Creates the button listener.
     *
     * @param dialog  Dialog.
     */
    ConnectivityYesListener(AuthTestHooks.AuthConnectivityDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Default button click, reports the default connectivity.
     *
     * @param dialog  Dialog.
     * @param which   Which button.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reuses onCancel, so this button reports the caller's default connectivity, which may be
        // false, rather than always true.
        this.dialog.onCancel(dialog);
    }
}
