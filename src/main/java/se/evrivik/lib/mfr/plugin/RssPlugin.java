/*
 * Internal plugin that shows news from RSS feeds. setParams decodes the params JSON into a list of
 * FeedSource objects plus an empty text, a loading text and a feed-picker text. The fragment
 * factories choose between the news list, article details when a link argument is present, and the
 * feed picker for fragment type 2.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.NewsDetailsFragment;
import se.evrivik.lib.messenger.NewsFeedPickerFragment;
import se.evrivik.lib.messenger.NewsFragment;
import se.evrivik.lib.mfr.rss.FeedSource;

/**
 * A plugin that shows news from RSS feeds.
 */
public class RssPlugin extends InternalPlugin {

    /**
     * Null when params are empty; otherwise holds the feeds parsed before any error.
     */
    private ArrayList<FeedSource> feeds;
    private String emptyText;
    private String loadText;
    private String pickFeedText;

    public RssPlugin() {
    }

    public String getEmptyText() {
        return emptyText;
    }

    public List<FeedSource> getFeeds() {
        return feeds;
    }

    public String getLoadText() {
        return loadText;
    }

    public String getPickFeedText() {
        return pickFeedText;
    }

    @Override
    public PluginFragment<? extends Plugin> createFragment(Bundle args) {
        if ((args != null) && args.containsKey("se.evrivik.lib.mfr.NewsDetailsFragment.Link")) {
            return new NewsDetailsFragment();
        }
        return super.createFragment(args);
    }

    @Override
    public void setParams(String params) {
        super.setParams(params);
        // Everything is cleared first so each params string is decoded from scratch.
        feeds = null;
        emptyText = null;
        loadText = null;
        pickFeedText = null;
        if (!TextUtils.isEmpty(params)) {
            // Any non-empty params string yields a list, which is empty if parsing fails before
            // the first feed.
            if (feeds == null) {
                feeds = new ArrayList<>();
            } else {
                feeds.clear();
            }
            try {
                final JSONObject json = new JSONObject(params);
                // The feeds key is required: without it, JSONException leaves an empty list and
                // all three texts null. If a feed fails partway through the array, the feeds added
                // before it are kept. The texts are read after the loop, so they stay null in that
                // case.
                final JSONArray array = json.getJSONArray("feeds");
                for (int i = 0; i < array.length(); ++i) {
                    final JSONObject item = array.getJSONObject(i);
                    final FeedSource feed = new FeedSource(item);
                    feeds.add(feed);
                }

                emptyText = JsonUtils.getStringOrNull(json, "emptytext");
                loadText = JsonUtils.getStringOrNull(json, "loadtext");
                pickFeedText = JsonUtils.getStringOrNull(json, "pickfeedtext");
            } catch (Exception exc) {
                Logger.error("Plugin " + getId() + " could not parse RSS feeds from parameters: " + params,
                        exc);
            }
        }
    }

    public RssPlugin(
            JSONObject json,
            Uri defaultUrl) throws JSONException {
        super(json, defaultUrl);
    }

    @Override
    public NewsFragment createFragment() {
        return new NewsFragment();
    }

    @Override
    public PluginFragment<? extends Plugin> createFragmentOfType(int type) {
        // Type 2 gives the feed picker; every other type is left to the base class.
        if (type == 2) {
            return new NewsFeedPickerFragment();
        }
        return super.createFragmentOfType(type);
    }
}
