/*
 * Lists the RSS feeds of this fragment's plugin and hands the tapped one back to the target
 * fragment. onCreate reads the feed list, or, with no plugin, reports 0 to the target and pops;
 * onCreateView makes the adapter and onResume fills it. A pick sends -1 with the feed URL in an
 * Intent and then pops the back stack.
 */
package se.evrivik.lib.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import se.evrivik.lib.mfr.rss.FeedSource;
import se.evrivik.lib.mfr.plugin.RssPlugin;

public class NewsFeedPickerFragment extends PluginFragment<RssPlugin>
{
    /**
     * Stays null without a plugin, in which case onResume leaves the list empty.
     */
    private List<FeedSource> feeds;

    /**
     * Package-visible so FeedPickClickListener can read the tapped feed.
     */
    NewsFeedPickerFragment.FeedAdapter adapter;

    private AdapterView.OnItemClickListener createItemClickListener()
    {
        return new FeedPickClickListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (feeds == null)
            return;
        showFeeds(feeds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        RssPlugin plugin = this.getPlugin();
        if (plugin == null)
        {
            // If there is a target, tells it with result 0 and no data that nothing was picked,
            // before this fragment pops.
            if (this.getTargetFragment() != null)
                this.getTargetFragment().onActivityResult(
                    this.getTargetRequestCode(), 0, null);
            this.popBackStackIfNeeded();
        }
        else this.feeds = plugin.getFeeds();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(
            R.layout.news_feed_picker_fragment, container, false);

        ListView pluginList = (ListView) rootView.findViewById(MfrViewIds.feeds_list);
        pluginList.setEmptyView(rootView.findViewById(MfrViewIds.empty_label));
        setupList(pluginList);
        return rootView;
    }

    private void setupList(ListView pluginList)
    {
        // Built in onCreateView, so showFeeds in onResume depends on the view having been created
        // first.
        adapter = this.new FeedAdapter(
            getActivity(), R.layout.news_feed_picker_item);

        pluginList.setAdapter(adapter);
        pluginList.setOnItemClickListener(this.createItemClickListener());
    }

    void selectFeed(FeedSource feed)
    {
        // With no target the pick is dropped, but the fragment still pops.
        if (this.getTargetFragment() != null)
        {
            Intent data = new Intent();
            data.putExtra("se.evrivik.lib.mfr.NewsFeedUri", feed.getUrl().toString());
            this.getTargetFragment().onActivityResult(this.getTargetRequestCode(), -1, data);
        }
        this.popBackStackIfNeeded();
    }

    private void showFeeds(List<FeedSource> feeds)
    {
        // Cleared first so a repeated onResume does not add the feeds twice.
        adapter.clear();
        for (FeedSource feed : feeds)
            adapter.add(feed);
        adapter.notifyDataSetChanged();
    }

    class FeedAdapter extends ArrayAdapter<FeedSource>
    {
        private final int layoutId;

        FeedAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId, MfrViewIds.title);
            this.layoutId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled rows are reused; only new rows are inflated, from the activity's inflater.
            if (convertView == null)
            {
                convertView = NewsFeedPickerFragment.this.getActivity().getLayoutInflater().inflate(this.layoutId, parent, false);
            }
            FeedSource item = this.getItem(position);
            TextView text = (TextView) convertView.findViewById(MfrViewIds.title);
            // Shows the feed title rather than the item's toString, which ArrayAdapter would use
            // by default.
            text.setText(item.getTitle());
            return convertView;
        }
    }
}
