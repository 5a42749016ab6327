/*
 * Redraws the visible list rows whose splash loader just reported an update.
 */
package se.evrivik.lib.mobizoft;

import se.evrivik.lib.common.net.BitmapLoader;

class ThumbnailLoadListener implements BitmapLoader.LoaderObserver {
    final MobizoftFragment fragment;

    ThumbnailLoadListener(final MobizoftFragment f){
        this.fragment = f;
    }

    @Override
    public void onLoaderUpdate(final BitmapLoader provider) {
        // The observer is removed before any other step, so it is detached from this loader even
        // when the fragment is no longer added.
        provider.removeObserver(this);

        if(!fragment.isAdded()){
            return;
        }

        // Every item is scanned by loader identity, since several rows may share one loader. Rows
        // that are off screen are skipped and get bound when they scroll into view.
        for(int i = 0; i < fragment.adapter.getCount(); i++) {
            if (provider == fragment.adapter.getItem(i).getSplash()) {
                if (MobizoftFragment.isRowVisible(i, fragment.listView)) {
                    MobizoftFragment.refreshItem(i, fragment.listView);
                }
            }
        }
    }
}
