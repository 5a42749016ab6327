/*
 * Forwards a dialog button press to the dialog's target fragment through onActivityResult, with
 * the dialog's target request code and no Intent.
 */
package se.evrivik.lib.messenger;

import android.content.DialogInterface;

class AttachmentChoiceListener implements DialogInterface.OnClickListener {
    final SendMessageFragment.SendMessageDialogFragment owner;

    AttachmentChoiceListener(SendMessageFragment.SendMessageDialogFragment self) {
        this.owner = self;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Button 0 yields -1; every other button yields 0.
        int result = (which == 0) ? -1 : 0;
        this.owner.getTargetFragment().onActivityResult(this.owner.getTargetRequestCode(), result, null);
    }
}
