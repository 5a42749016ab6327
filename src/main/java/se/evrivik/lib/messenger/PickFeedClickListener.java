/*
 * Opens the owning news fragment's feed picker, which saves the list's scroll position before
 * launching.
 */
package se.evrivik.lib.messenger;

import android.view.View;

class PickFeedClickListener implements View.OnClickListener {
    final NewsFragment owner;

    PickFeedClickListener(NewsFragment self) {
        this.owner = self;
    }

    @Override
    public void onClick(View view) {
        this.owner.openFeedPicker();
    }
}
