/*
 * Hands the FeedSource at the tapped position of the owner's adapter to the picker's selectFeed,
 * which returns it to the target and pops.
 */
package se.evrivik.lib.messenger;

import android.view.View;
import android.widget.AdapterView;

import se.evrivik.lib.mfr.rss.FeedSource;

class FeedPickClickListener implements AdapterView.OnItemClickListener {
    final NewsFeedPickerFragment owner;

    FeedPickClickListener(NewsFeedPickerFragment self) {
        this.owner = self;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        FeedSource feedSource = (FeedSource) this.owner.adapter.getItem(position);
        this.owner.selectFeed(feedSource);
    }
}
