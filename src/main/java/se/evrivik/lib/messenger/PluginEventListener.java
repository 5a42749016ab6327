package se.evrivik.lib.messenger;

import se.evrivik.lib.mfr.plugin.ImagePlugin;

/** Listen for image events of the plugins in the adapter. */
class PluginEventListener implements ImagePlugin.ImageListener {
	final PickFavoritesFragment owner;

	PluginEventListener(PickFavoritesFragment owner) {
		this.owner = owner;
	}

	/** {@inheritDoc} Refresh the item view of the plugin if it is displayed. */
	@Override
	public void onImageLoaded(ImagePlugin plugin, ImagePlugin.ImageResult result) {
		// An image can finish loading after the fragment is detached; the adapter and list are
		// then left alone.
		if (!owner.isAdded()) {
			return;
		}
		int pos = owner.adapter.getPositionOf(plugin);
		// Rows that are not currently visible are not refreshed.
		if (PluginMenuFragment.isItemVisible(pos, owner.listView)) {
			PluginMenuFragment.refreshItemView(pos, owner.listView);
		}
	}

}
