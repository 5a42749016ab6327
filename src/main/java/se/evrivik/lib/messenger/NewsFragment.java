/*
 * Shows the items of one RSS feed from the plugin's list and remembers the chosen feed in
 * preferences under a per-plugin key. onCreate reads the plugin texts, the connection settings and
 * a FeedItem DataProvider; onCreateView builds the list; onResume selects the saved feed or else
 * the first one. Selecting a feed shows the items the loader already holds for that fetch URI,
 * then starts a load whose callback, bound to that feed, fills the list. Scroll position is kept
 * as feed title, first visible link and offset across the picker, the details screen and the
 * instance state.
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

import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.common.RequestCodeRegistry;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.net.DataProvider;
import se.evrivik.lib.common.net.LoadListener;
import se.evrivik.lib.common.net.ResultCallback;
import se.evrivik.lib.mfr.rss.FeedItem;
import se.evrivik.lib.mfr.rss.FeedSource;
import se.evrivik.lib.mfr.plugin.RssPlugin;

public class NewsFragment extends PluginFragment<RssPlugin> {

    /**
     * Obtained by name from the registry; onActivityResult uses it to recognise the picker's
     * answer.
     */
    private final static int pickFeedRequestCode = RequestCodeRegistry.getRequestCode("se.evrivik.lib.mfr.NewsFragment.PickFeed");
    private CompanyHeaderConnection settings;
    /**
     * A copy of the plugin's feeds, empty when it has none; null only when onCreate found no
     * plugin, which onResume and onCreateView check.
     */
    private List<FeedSource> feeds;
    /**
     * The feed now shown; FeedLoadCallback compares against it by reference to drop results for an
     * earlier selection.
     */
    private FeedSource selectedFeed;
    private DataProvider<FeedItem> feedLoader;
    NewsListAdapter adapter;

    private ListView listView;
    private TextView feedLabel;
    private TextView emptyLabel;

    private AdapterView.OnItemClickListener createItemClickListener() {
        return new FeedItemClickListener(this);
    }

    private String feedHeader;
    private String loadingText;
    private String noFeedsText;
    /**
     * Holds the selected feed's title, written by saveScrollState and compared with the current
     * feed's title in showFeeds.
     */
    private String savedFeedUri;
    private String savedLink;
    /**
     * Prefix plus plugin ID, so each news plugin keeps its own saved feed URL.
     */
    private String feedUriKey;
    private int savedScrollY;

    private FeedSource findSelectedFeed() {
        // Prefers the feed whose URL string equals the stored one; with no stored value or no
        // match it takes the first feed, and it returns null only for an empty list.
        String savedFeedUri = this.getSavedFeedUri();
        if (savedFeedUri != null) {
            for (FeedSource feed : this.feeds) {
                if (savedFeedUri.equals(feed.getUrl().toString()))
                    return feed;
            }
        }
        if (!this.feeds.isEmpty()) {
            return this.feeds.get(0);
        }
        return null;
    }

    private PrefixedPreferences getPreferences() {
        return ((MfrApplication) this.getActivity().getApplication()).getPreferences();
    }

    private String getSavedFeedUri() {
        return this.getPreferences().getString(this.feedUriKey, null);
    }

    private void showCachedFeeds() {
        // The loader may hold items from another URI, so cached data is shown only when its URI
        // equals this feed's fetch URI.
        if (this.selectedFeed.getFetchUri().equals(this.feedLoader.getUri())) {
            List<FeedItem> items = this.feedLoader.getData();
            if (!items.isEmpty())
                showFeeds(items);
        }
    }

    private void loadFeeds() {
        this.setLoadingOrEmptyText(this.loadingText, R.string.news_loading);
        // While the loader is busy, neither a new load nor a new callback is started.
        if (!this.feedLoader.isLoading()) {
            this.feedLoader.load(
                this.selectedFeed.getFetchUri(), LoadListener.CacheOrServer);

            // The callback keeps the feed selected now, which lets onLoaded ignore results once
            // another feed has been selected.
            this.feedLoader.addListener(
                this.new FeedLoadCallback(this.selectedFeed));
        }
    }

    private void saveScrollState() {
        // Needs a created list with items; otherwise the previously saved values stay as they are.
        if (this.listView != null && !this.adapter.isEmpty()) {
            this.savedFeedUri = this.selectedFeed.getTitle();
            int first = this.listView.getFirstVisiblePosition();
            this.savedLink = this.adapter.getItem(first).getLink().toString();
            View view = this.listView.getChildAt(0);
            // Top of the first child in pixels, negative when that row is partly scrolled off.
            this.savedScrollY = (view != null) ? view.getTop() : 0;
        }
    }

    private void initLoader() {
        this.feedLoader = DataProvider.getOrCreate(
            this.getActivity().getApplicationContext(), FeedItem.class, FeedItem.getParser(), this.settings);
        RssPlugin plugin = this.getPlugin();
        @SuppressWarnings("unchecked")
        List<FeedSource> feeds = (plugin != null) ? plugin.getFeeds() : null;
        // Copied into a new list; a null list from the plugin becomes an empty one, which
        // onCreateView treats as no feeds.
        this.feeds = feeds == null ? new ArrayList<>() : new ArrayList<>(feeds);
    }

    private void initSettings() {
        this.settings = ((MfrApplication) this.getActivity().getApplication()).getWebSettings();
    }

    final void openFeedPicker() {
        this.saveScrollState();
        Bundle bundle = new Bundle();
        bundle.putInt("view_type", 2);
        bundle.putString("se.evrivik.lib.mfr.ChildHeaderFragment.Title", this.feedHeader);
        // launchForResult stores the request code in the arguments before launching, so the picker
        // can answer through onActivityResult.
        this.launchForResult(pickFeedRequestCode, bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.feeds == null) {
            return;
        }
        FeedSource feed = this.findSelectedFeed();
        // Runs on every resume, so a feed URL that onActivityResult stored while the picker was
        // open is applied here.
        if (feed != null) selectFeed(feed);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.saveScrollState();
        outState.putString("News.StateRssFeed", this.savedFeedUri);
        outState.putString("News.StateRssLink", this.savedLink);
        outState.putInt("News.StateRssY", this.savedScrollY);
    }

    void openDetails(String link) {
        this.saveScrollState();
        Bundle bundle = new Bundle();
        bundle.putString("se.evrivik.lib.mfr.NewsDetailsFragment.Link", link);
        this.navigateTo(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RssPlugin plugin = this.getPlugin();
        if (plugin == null) {
            this.popBackStackIfNeeded();
        } else {
            this.feedUriKey = "se.evrivik.lib.mfr.NewsFeedUri." + plugin.getId();
            this.loadingText = plugin.getLoadText();
            this.noFeedsText = plugin.getEmptyText();
            this.feedHeader = plugin.getPickFeedText();
            if (this.feedHeader == null) {
                this.feedHeader = this.getString(R.string.news_pick_feed_header);
            }
            // Settings must exist before initLoader, which passes them to
            // DataProvider.getOrCreate.
            this.initSettings();
            this.initLoader();
            if (savedInstanceState != null) {
                // showFeeds applies these restored values once items arrive for the feed with the
                // matching title.
                this.savedFeedUri = savedInstanceState.getString("News.StateRssFeed");
                this.savedLink = savedInstanceState.getString("News.StateRssLink");
                this.savedScrollY = savedInstanceState.getInt("News.StateRssY", 0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == pickFeedRequestCode) {
            // Only a -1 result carries a feed URL; it is stored rather than selected, and onResume
            // selects it afterwards.
            if (resultCode == -1) {
                String uri = data.getStringExtra("se.evrivik.lib.mfr.NewsFeedUri");
                if (uri != null)
                    this.saveFeedUri(uri);
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void saveFeedUri(String uri) {
        this.getPreferences().putString(this.feedUriKey, uri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.feeds == null) {
            return null;
        }
        View rootView = inflater.inflate(
            R.layout.news_fragment, container, false);

        this.feedLabel = (TextView) rootView.findViewById(MfrViewIds.feed_label);
        this.emptyLabel = (TextView) rootView.findViewById(MfrViewIds.empty_label);
        ViewGroup buttonBar = (ViewGroup) rootView.findViewById(MfrViewIds.button_bar);
        // The picker button is shown only for two or more feeds; with none, the empty label also
        // gets the no-feeds text.
        if (this.feeds.size() > 1) {
            buttonBar.setVisibility(View.VISIBLE);
            buttonBar.findViewById(MfrViewIds.pick_button).setOnClickListener(
                new PickFeedClickListener(this));
        } else {
            buttonBar.setVisibility(View.GONE);
            if (this.feeds.isEmpty()) {
                Logger.info("No RSS feeds configured for plugin ID: " + this.getArguments().getString("se.evrivik.lib.mfr.PluginId"));
                this.setLoadingOrEmptyText(this.noFeedsText, R.string.news_none);
            }
        }
        ListView list = (ListView) rootView.findViewById(MfrViewIds.news_list);
        this.setupList(list);

        return rootView;
    }

    private void setupList(ListView list) {
        this.adapter = this.new NewsListAdapter(
            this.getActivity(), R.layout.news_list_item);
        list.setEmptyView(this.emptyLabel);
        list.setAdapter(this.adapter);
        list.setOnItemClickListener(this.createItemClickListener());
        this.listView = list;
    }

    private void selectFeed(FeedSource selectedFeed) {
        // Clears the list only for a new fetch URI, so reselecting the same feed on resume keeps
        // the rows in place.
        if (this.selectedFeed == null || !this.selectedFeed.getFetchUri().equals(selectedFeed.getFetchUri())) {
            this.setLoadingOrEmptyText(this.loadingText, R.string.news_loading);
            this.adapter.clear();
            this.adapter.notifyDataSetChanged();
        }
        this.selectedFeed = selectedFeed;
        this.feedLabel.setText(this.selectedFeed.getTitle());
        this.showCachedFeeds();
        this.loadFeeds();
    }

    private void showFeeds(List<FeedItem> items) {
        // An empty result with the feed's flag set clears the flag and loads again; because the
        // flag is now cleared, a second empty result goes to the else branch.
        if (items.isEmpty() && this.selectedFeed.isUseGoogleFeed()) {
            this.selectedFeed.setUseGoogleFeed(false);
            this.loadFeeds();
        } else {
            this.adapter.clear();
            for (FeedItem item : items) {
                this.adapter.add(item);
            }
            // Sorted only when the feed defines a comparator; otherwise items keep their load
            // order.
            if (this.selectedFeed.getOrder() != null) {
                this.adapter.sort(this.selectedFeed.getOrder());
            }
            this.adapter.notifyDataSetChanged();
            // Applied only when the saved title matches this feed; a link that is not found gives
            // index 0, the top row, offset by savedScrollY.
            if (this.savedFeedUri != null && this.savedFeedUri.equals(this.selectedFeed.getTitle())) {
                int first = this.adapter.indexOfFeed(this.savedLink);
                this.listView.setSelectionFromTop(first, this.savedScrollY);
            }
        }
    }

    private void setLoadingOrEmptyText(String text, int stringResId) {
        if (text != null) {
            this.emptyLabel.setText(text);
        } else {
            this.emptyLabel.setText(stringResId);
        }
    }

    class NewsListAdapter extends ArrayAdapter<FeedItem> {
        private final int layoutId;

        NewsListAdapter(Context context, @SuppressWarnings("SameParameterValue") int textViewResourceId) {
            super(context, textViewResourceId, MfrViewIds.title);
            this.layoutId = textViewResourceId;
        }

        int indexOfFeed(String link) {
            int length;
            int i = 0;
            // Linear search on link strings: with links A, B, C, searching for B returns 1; a null
            // link, an empty adapter or no match returns 0.
            if (link != null && this.getCount() > 0) {
                for (length = this.getCount(); i < length; i++) {
                    if (link.equals(this.getItem(i).getLink().toString())) {
                        return i;
                    }
                }
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = NewsFragment.this.getActivity().getLayoutInflater().inflate(
                    this.layoutId, parent, false);
            }
            FeedItem item = this.getItem(position);
            item.bindViews(convertView, this.getContext());
            return convertView;
        }
    }

    private class FeedLoadCallback extends ResultCallback<FeedItem> {
        private final FeedSource feed;

        public FeedLoadCallback(FeedSource feed) {
            this.feed = feed;
        }

        @Override
        public void onLoaded(List<FeedItem> data) {
            // Reference comparison, so results for a feed that is no longer selected are dropped.
            if (this.feed == NewsFragment.this.selectedFeed) {
                // Swaps the loading text for the no-items text, which the empty label shows if the
                // result is empty.
                NewsFragment.this.setLoadingOrEmptyText(
                    NewsFragment.this.noFeedsText, R.string.news_none);
                NewsFragment.this.showFeeds(data);
            }
        }
    }
}
