package se.evrivik.lib.mfr.messages;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;

/**
 * Hands the loaded messages to the message box, which queues the ones to alert.
 */
class SortedLoadListener extends ResultCallback<Message> {
    final MsgBoxController box;

    SortedLoadListener(MsgBoxController box) {
        this.box = box;
    }

    @Override
    public void onLoaded(List<Message> messages) {
        box.updateQueue(messages);
    }
}
