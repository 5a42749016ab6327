/*
 * Opens the details screen for a tapped news row, using the link of the FeedItem at that position
 * in the owner's adapter.
 */
package se.evrivik.lib.messenger;

import android.view.View;
import android.widget.AdapterView;

import se.evrivik.lib.mfr.rss.FeedItem;

class FeedItemClickListener implements AdapterView.OnItemClickListener {
    final NewsFragment owner;

    FeedItemClickListener(NewsFragment self) {
        this.owner = self;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        FeedItem item = (FeedItem) this.owner.adapter.getItem(position);
        // Items without a link are ignored.
        if (item.getLink() != null) {
            this.owner.openDetails(item.getLink().toString());
        }
    }
}
