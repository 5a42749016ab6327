/*
 * Handles clicks on favourite rows: it takes the Plugin from the view's tag, hides the keyboard,
 * records a "favorites" start event, then launches the plugin with empty arguments.
 */
package se.evrivik.lib.messenger;

import android.os.Bundle;
import android.view.View;

import se.evrivik.lib.mfr.plugin.Plugin;
import se.evrivik.lib.mfr.statistics.StatsEvents;

/**
 * Обработчик нажатий на избранный сервис в списке
 */

class FavoriteClickListener
    implements View.OnClickListener
{
  final PickFavoritesFragment owner;

  FavoriteClickListener(final PickFavoritesFragment owner) {this.owner = owner;}

  @Override
  public void onClick(final View v) {
    // A view whose tag is null or is not a Plugin is ignored.
    if (!(v.getTag() instanceof Plugin)) {
      return;
    }
    owner.hideKeyboard();
    final Plugin plugin = (Plugin) v.getTag();
    StatsEvents.startPlugin(plugin.getId(), "favorites");
    owner.app.getPluginRegistry().launch(plugin, new Bundle());
  }
}
