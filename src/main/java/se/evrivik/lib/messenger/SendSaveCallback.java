package se.evrivik.lib.messenger;

import se.evrivik.lib.mfr.plugin.SendMessagePlugin;

/**
 * Receives the result of posting the message: closes the progress dialog and shows the success or error dialog.
 */
class SendSaveCallback implements SendMessagePlugin.PendingCallbacks.SaveCallback {
    final SendMessageFragment owner;

    SendSaveCallback(SendMessageFragment self) {
        this.owner = self;
    }

    @Override
    public void onSave(boolean sent) {
        this.owner.sendListener.clearSaveCallback();
        this.owner.sendState = SendMessageFragment.SendState.IDLE;
        this.owner.dismissDialog(1);
        if (sent) {
            this.owner.showDialogForResult(2, SendMessageFragment.requestFeedback);
        } else {
            this.owner.showDialog(3);
        }
    }
}
