/*
 * Shows the user's messages as a list, filtered by the group settings, and opens a message when
 * one is tapped. onCreate builds the loader from MsgPlugin, the MessageListCallback listener, the
 * adapter and the MessageFilter. Every onResume shows any cached messages at once and then
 * requests the list again. Loaded data comes back through MessageListCallback into showMessages,
 * which filters it and refills the adapter. MessageItemClickListener reads the adapter to call
 * openMessage.
 */
package se.evrivik.lib.mfr.messages;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import se.evrivik.lib.common.net.DataProvider;
import se.evrivik.lib.common.net.LoadListener;
import se.evrivik.lib.common.net.LoaderListener;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.DrawableIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.MsgPlugin;

public class MessageHistoryFragment
    extends
        PluginFragment<MsgPlugin>
{
    private DataProvider<Message>  loader;

    private LoaderListener<Message>    listener;

    /**
     * Package-private so MessageItemClickListener can look up the tapped message by its position.
     */
    ArrayAdapter<Message>    adapter;

    private AdapterView.OnItemClickListener itemClickListener;

    private MessageFilter   filter;

    /**
     * Package-private so MessageListCallback can switch its text from loading to the empty-list
     * text; the list view shows it while the adapter has no items.
     */
    TextView    emptyLabel;

    private ListView    listView;

    private AdapterView.OnItemClickListener createItemClickListener ()
    {
        return new MessageItemClickListener(this);
    }

    private ArrayAdapter<Message> createAdapter ()
    {
        ArrayAdapter<Message>  adapter =
            new MessageAdapter(getActivity(), R.layout.msg_list_item);

        return adapter;
    }

    private void loadMessages ()
    {
        // Cached data is shown first so the list is filled while the fresh request runs.
        showCachedMessages();
        requestMessages();
    }

    private void showCachedMessages ()
    {
        List<Message>  cache   = loader.getData();

        if (!cache.isEmpty())
        {
            showMessages(cache);
        }
    }

    private void requestMessages ()
    {
        Uri url       = MsgPlugin.getLoadUrl();

        // A load still running for a different URL is cancelled first. One for the same URL is
        // left running when load is called.
        if (loader.isLoading())
        {
            if (!url.equals(loader.getUri()))
            {
                loader.cancel();
            }
        }

        // The label reads as loading until MessageListCallback replaces it with the no-messages
        // text.
        emptyLabel.setText(R.string.msg_loading);

        loader.load(url, LoadListener.CacheOrServer);
        loader.addListener(listener);
    }

    /**
     * Create a listener used to monitor the message list loader process.
     */
    protected LoaderListener<Message> createLoaderListener ()
    {
        return new MessageListCallback(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Loading on every resume refilters the list, since MessageFilter reads the current
        // MsgSettings on each pass.
        loadMessages();
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loader      = MsgPlugin.createMessageLoader();
        listener    = createLoaderListener();

        adapter     = createAdapter();
        filter      = new MessageFilter();

        itemClickListener   = createItemClickListener();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView   =
            inflater.inflate(R.layout.msg_history_fragment, container, false);

        emptyLabel  = rootView.findViewById(MfrViewIds.empty_label);

        listView    = rootView.findViewById(MfrViewIds.msg_list);

        listView.setEmptyView(emptyLabel);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        return rootView;
    }

    void openMessage (Message message)
    {
        Bundle      args    = new Bundle();

        // The id is passed under the MsgDetailsFragment key; PushMessageHandler builds its URI
        // fragment from the same key and a message id.
        args.putString("se.evrivik.lib.mfr.MsgDetailsFragment.MsgId", message.getId());

        navigateTo(args);
    }

    void showMessages (List<Message>   messages)
    {
        // Filtering returns a new list, so the list passed in is not changed.
        messages    = filter.filterMessages(messages);

        adapter.clear();

        for (Message message : messages)
        {
            adapter.add(message);
        }
        // With no messages left after filtering, the list view falls back to the empty label.
        adapter.notifyDataSetChanged();
    }

    /**
     * Row adapter that inflates msg_list_item itself and lets each Message bind its own fields. It
     * then picks the row background from the message's urgency and read state.
     */
    private class MessageAdapter
        extends
            ArrayAdapter<Message>
    {
        MessageAdapter(Context context, int viewId)
        {
            // The layout id is kept because getView inflates rows itself rather than through
            // ArrayAdapter's default view.
            super(context, viewId, MfrViewIds.title);

            layoutId    = viewId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View          rootView    = convertView;

            // Recycled rows are reused; a new one is inflated only when the list has none to give.
            if (rootView == null)
            {
                LayoutInflater  inflater    = getActivity().getLayoutInflater();

                rootView    = inflater.inflate(layoutId, parent, false);
            }

            Drawable        background;
            Resources       resources   = MessageHistoryFragment.this.getResources();
            Message      message = getItem(position);

            message.bindView(
                rootView, getContext(), true,
                (message.isRead(MessageHistoryFragment.this.getActivity())), true
            );

            // Unread urgent messages get a highlighted background
            if (message.isUrgent())
            {
                // Only an urgent, unread message gets the urgent drawable. Urgent and read, like
                // any non-urgent message, gets mfr_msg_list_item_bg.
                if (message.isRead(getContext()))
                {
                    background  = resources.getDrawable(DrawableIds.mfr_msg_list_item_bg);
                }
                else
                {
                    background  =
                        resources.getDrawable(DrawableIds.mfr_msg_list_item_urgent_bg);
                }
            }
            else
            {
                background  = resources.getDrawable(DrawableIds.mfr_msg_list_item_bg);
            }

            // The background is set on every call because a recycled row may still carry another
            // message's drawable.
            rootView.setBackgroundDrawable(background);

            return rootView;
        }

        private final int layoutId;
    }
}
