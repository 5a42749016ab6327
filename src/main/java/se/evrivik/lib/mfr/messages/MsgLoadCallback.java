/*
 * Finishes a deferred message lookup for the details fragment. Once the messages have loaded, it
 * looks the requested ID up again and either displays the message or reports it as not found.
 */
package se.evrivik.lib.mfr.messages;

import java.util.List;

import se.evrivik.lib.common.net.DataProvider;
import se.evrivik.lib.mfr.plugin.MsgPlugin;

/**
 * Callback invoked once the list of messages has been loaded.
 */
class MsgLoadCallback extends MsgPlugin.MsgListCallback {
    final MsgDetailsFragment fragment;
    final DataProvider cache;
    final String msgId;

    MsgLoadCallback(MsgDetailsFragment fragment, DataProvider cache, String msgId) {
        this.fragment = fragment;
        this.cache = cache;
        this.msgId = msgId;
    }

    @Override
    public void onLoaded(List<Message> list) {
        super.onLoaded(list);

        // Re-reads from the cache rather than from the passed list, so an ID that is still missing
        // leaves msg null.
        fragment.msg = (Message) cache.findById(msgId);

        if (fragment.msg == null) {
            fragment.showNotFound(msgId);
        } else {
            fragment.displayMessage();
        }
    }
}
