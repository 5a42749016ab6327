/*
 * Sends the attachment type picked in a dialog to the dialog's target fragment, always as result
 * -1 with an Intent holding one boolean extra.
 */
package se.evrivik.lib.messenger;

import android.content.DialogInterface;
import android.content.Intent;

class AttachmentTypeListener implements DialogInterface.OnClickListener {
    final SendMessageFragment.SendMessageDialogFragment owner;

    AttachmentTypeListener(SendMessageFragment.SendMessageDialogFragment self) {
        this.owner = self;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Intent result = new Intent();
        // Button 0 stores false under the ResultAttachmentType key, and any other button stores
        // true.
        if (which == 0) {
            result.putExtra("se.evrivik.lib.mfr.SendMessageFragment.ResultAttachmentType", false);
        } else {
            result.putExtra("se.evrivik.lib.mfr.SendMessageFragment.ResultAttachmentType", true);
        }
        this.owner.getTargetFragment().onActivityResult(this.owner.getTargetRequestCode(), -1, result);
    }
}
