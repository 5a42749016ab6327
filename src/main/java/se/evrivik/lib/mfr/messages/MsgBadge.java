package se.evrivik.lib.mfr.messages;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import se.evrivik.lib.common.net.DataProvider;
import se.evrivik.lib.common.net.LoadListener;
import se.evrivik.lib.common.net.ResultCallback;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.mfr.plugin.MsgPlugin;

/**
 * Badge showing the number of unread messages (view msg_badge with the text view msg_badge_counter).
 */
public class MsgBadge
{
    private final MfrApplication host;

    private final View badgeView;

    private final MsgPlugin plugin;

    private final DataProvider<Message> messageCache;

    private final MessageFilter filter = new MessageFilter();

    public MsgBadge(MfrApplication host, View badgeView, MsgPlugin plugin)
    {
        this.host = host;
        this.badgeView = badgeView;
        this.plugin = plugin;
        messageCache = MsgPlugin.createMessageLoader();
    }

    /**
     * Shows the count of the messages at hand and loads the messages again.
     */
    public void refresh()
    {
        showCount(messageCache.getData());

        final Uri uri = MsgPlugin.getLoadUrl();

        if (messageCache.isLoading() && !uri.equals(messageCache.getUri()))
        {
            messageCache.cancel();
        }
        messageCache.load(uri, LoadListener.CacheOrServer);
        messageCache.addListener(new ResultCallback<Message>()
        {
            @Override
            public void onLoaded(List<Message> messages)
            {
                showCount(messages);
            }
        });
    }

    void showCount(List<Message> messages)
    {
        int unread = 0;

        for (Message message : filter.filterMessages(messages))
        {
            if (!message.isRead(host))
            {
                unread++;
            }
        }

        final TextView counter = badgeView.findViewById(MfrViewIds.msg_badge_counter);

        if (counter != null)
        {
            counter.setText(String.valueOf(unread));
            counter.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
