package se.evrivik.lib.messenger;

import se.evrivik.lib.mfr.plugin.SendMessagePlugin;

/**
 * Receives the outcome of the settings step: sends the message when the settings were saved.
 */
class SettingsShowCallback implements SendMessagePlugin.PendingCallbacks.ShowCallback {
    final SendMessageFragment owner;

    SettingsShowCallback(SendMessageFragment self) {
        this.owner = self;
    }

    @Override
    public void onShow(boolean send) {
        this.owner.sendListener.clearShowCallback();
        if (send) {
            this.owner.sendState = SendMessageFragment.SendState.SENDING;
            this.owner.showDialog(1);
            this.owner.sendMessage();
        } else {
            this.owner.sendState = SendMessageFragment.SendState.IDLE;
        }
    }
}
