/*
 * Handles a finished message load for MessageHistoryFragment. The base MsgListCallback handling
 * runs first. The empty label is then switched to the no-messages text, and the data is filtered
 * and shown.
 */
package se.evrivik.lib.mfr.messages;

import java.util.List;

import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.MsgPlugin;

class MessageListCallback
    extends
        MsgPlugin.MsgListCallback
{

    MessageListCallback (MessageHistoryFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onLoaded (List<Message> data)
    {
        super.onLoaded(data);

        fragment.emptyLabel.setText(R.string.msg_none);
        fragment.showMessages(data);
    }

    final MessageHistoryFragment fragment;
}
