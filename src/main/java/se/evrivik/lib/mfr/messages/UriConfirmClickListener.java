package se.evrivik.lib.mfr.messages;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Listener invoked when the user have presses the positive button to open an
 * external app (i.e. an intent). Opens the app and marks the message as read.
 */
class UriConfirmClickListener implements DialogInterface.OnClickListener {
    final MsgDetailsFragment.UriConfirmDialog dialog;

    UriConfirmClickListener(MsgDetailsFragment.UriConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The URI is opened and the message recorded as read only when the open button is pressed;
        // cancelling does neither.
        dialog.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(dialog.getUri())));
        Message.addReadId(dialog.getContext(), dialog.getMsgId());
    }
}
