/*
 * Empties the clicked attachment cell's image, then has the owning fragment update its icons and
 * attachment cells to match.
 */
package se.evrivik.lib.messenger;

import android.view.View;

class RemoveAttachmentClickListener implements View.OnClickListener {
    final SendMessageFragment owner;

    RemoveAttachmentClickListener(SendMessageFragment self) {
        this.owner = self;
    }

    @Override
    public void onClick(View view) {
        ((SendMessageAttachmentCell) view).setImage(null, null);
        this.owner.updateIcons();
        this.owner.refreshAttachmentCells();
    }
}
