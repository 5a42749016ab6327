/*
 * Toggles a plugin between favorite and discarded when its row in the owner's favorites list is
 * tapped. Each change marks the owner's stored preferences as changed and makes its adapter
 * redraw.
 */
package se.evrivik.lib.messenger;

import android.view.View;
import android.widget.AdapterView;

import se.evrivik.lib.mfr.plugin.Plugin;

/** Toggle a plugin between favorite and discarded on item click. */
class FavoriteToggleClickListener implements AdapterView.OnItemClickListener {
	final PickFavoritesFragment owner;

	FavoriteToggleClickListener(PickFavoritesFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Plugin plugin = (Plugin) owner.adapter.getItem(position);
		boolean hidden = owner.selection.isHidden(plugin);
		boolean favorite = owner.selection.isFavorite(plugin);
		// Plugins that are neither hidden nor favorite are ignored. If both flags hold, hidden
		// wins and the plugin becomes a favorite.
		if (hidden || favorite) {
			FavoriteStateStore.FavoriteState state = hidden ? FavoriteStateStore.FavoriteState.Favorite
					: FavoriteStateStore.FavoriteState.Discarded;
			owner.selection.setState(state, plugin);
			owner.storedPrefsChanged = true;
			owner.adapter.notifyDataSetChanged();
		}
	}
}
