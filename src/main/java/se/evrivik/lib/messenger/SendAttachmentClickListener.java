/*
 * Relays a click to a wrapped listener, reporting the attachment cell as the clicked view.
 */
package se.evrivik.lib.messenger;

import android.view.View;

class SendAttachmentClickListener implements View.OnClickListener {
    final SendMessageAttachmentCell cell;
    final View.OnClickListener listener;

    SendAttachmentClickListener(SendMessageAttachmentCell cell, View.OnClickListener listener) {
        this.cell = cell;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The view v is dropped; the listener is given the cell.
        listener.onClick(cell);
    }
}
