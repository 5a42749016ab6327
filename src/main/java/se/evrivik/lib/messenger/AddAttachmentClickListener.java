/*
 * On click, asks the owning fragment to show a dialog for a result, passing 8 and
 * requestAttachmentType, but only while it reports an empty attachment slot.
 */
package se.evrivik.lib.messenger;

import android.view.View;

class AddAttachmentClickListener implements View.OnClickListener {
    final SendMessageFragment owner;

    AddAttachmentClickListener(SendMessageFragment self) {
        this.owner = self;
    }

    @Override
    public void onClick(View view) {
        if (this.owner.hasEmptyAttachmentSlot()) {
            this.owner.showDialogForResult(8, SendMessageFragment.requestAttachmentType);
        }
    }
}
