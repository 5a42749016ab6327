/*
 * Reports result -1 with no Intent to the dialog's target fragment, under its target request code,
 * for whichever button it is attached to.
 */
package se.evrivik.lib.messenger;

import android.content.DialogInterface;

class DialogOkListener implements DialogInterface.OnClickListener {
    final SendMessageFragment.SendMessageDialogFragment owner;

    DialogOkListener(SendMessageFragment.SendMessageDialogFragment self) {
        this.owner = self;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.owner.getTargetFragment().onActivityResult(this.owner.getTargetRequestCode(), -1, null);
    }
}
