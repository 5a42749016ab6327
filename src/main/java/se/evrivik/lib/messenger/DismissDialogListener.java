package se.evrivik.lib.messenger;

import android.content.DialogInterface;

/**
 * Click listener bound to the security provider error dialog.
 */
class DismissDialogListener implements DialogInterface.OnClickListener {
   final MainActivity.SecurityProviderErrorDialog dialogHost;

   DismissDialogListener(MainActivity.SecurityProviderErrorDialog d) {
      this.dialogHost = d;
   }

   /**
    * Every button press is ignored and dialogHost is never read; closing is left to the dialog
    * itself.
    */
   @Override
   public void onClick(DialogInterface dialog, int which) {
      // Nothing to do.
   }
}
