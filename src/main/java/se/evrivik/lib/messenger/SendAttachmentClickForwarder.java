/*
 * Passes a click on to another listener, handing it the attachment cell instead of the clicked
 * view.
 */
package se.evrivik.lib.messenger;

import android.view.View;

class SendAttachmentClickForwarder implements View.OnClickListener {
    final SendMessageAttachmentCell cell;
    final View.OnClickListener listener;

    SendAttachmentClickForwarder(SendMessageAttachmentCell cell, View.OnClickListener listener) {
        this.cell = cell;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The listener receives the cell, whichever view fired the click.
        listener.onClick(cell);
    }
}
