package se.evrivik.lib.mfr.auth;

import android.content.DialogInterface;

import se.evrivik.lib.common.log.Logger;

/**
 * Status dialog "Unauthorized" button listener.
 */
class StatusUnauthorizedListener implements DialogInterface.OnClickListener {

    /**
     * Dialog.
     */
    final AuthTestHooks.AuthStatusDialog dialog;

    /**
     * Creates the button listener.
     *
     * @param dialog  Dialog.
     */
    StatusUnauthorizedListener(AuthTestHooks.AuthStatusDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Unauthorized button click.
     *
     * @param dialog  Dialog.
     * @param which   Which button clicked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 401 matches the unauthorized value in applyTestCase. This button exists only in non-MFR
        // dialogs, where it takes the positive slot.
        Logger.debug("*** Status [" + this.dialog.getCaller() + "] " + this.dialog.getServerType() + ": 401");
        if (this.dialog.statusListener != null) {
            this.dialog.statusListener.onStatus(401);
        }
    }
}
