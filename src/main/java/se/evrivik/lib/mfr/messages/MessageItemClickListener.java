/*
 * Turns a tap on the message list into opening that message. The position is looked up in the
 * fragment's adapter, and the resulting Message is passed to openMessage.
 */
package se.evrivik.lib.mfr.messages;

import android.view.View;
import android.widget.AdapterView;

class MessageItemClickListener
    implements
        AdapterView.OnItemClickListener
{

    MessageItemClickListener (MessageHistoryFragment fragment)
    {
        this.fragment   = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id)
    {
        Message  message   =
            fragment.adapter.getItem(position);

        fragment.openMessage(message);
    }

    final MessageHistoryFragment    fragment;
}
