/*
 * Receives the loaded group list for a MessageGroupFragment, hides the fragment's loading label
 * and hands the groups to showGroups for display.
 */
package se.evrivik.lib.mfr.messages;

import android.view.View;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;

class MessageGroupLoadCallback
    extends
        ResultCallback<MessageGroup>
{
    MessageGroupLoadCallback (MessageGroupFragment fragment)
    {
        super();
        this.fragment   = fragment;
    }

    @Override
    public void onLoaded (List<MessageGroup> data)
    {
        fragment.emptyLabel.setVisibility(View.GONE);

        fragment.showGroups(data);
    }

    final MessageGroupFragment fragment;
}
