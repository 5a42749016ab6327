/*
 * Receives the loaded library list, switches the empty label from loading text to no-items text,
 * and passes the items to the fragment for display.
 */
package se.evrivik.lib.mobizoft;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;

class LibraryListCallback extends ResultCallback<MediaItem> {
    final MobizoftFragment fragment;

    LibraryListCallback(final MobizoftFragment f){
        this.fragment = f;
    }

    @Override
    public void onLoaded(final List<MediaItem> result) {
        fragment.emptyLabel.setText(R.string.mobizoft_library_none);
        fragment.showItems(result);
    }
}
