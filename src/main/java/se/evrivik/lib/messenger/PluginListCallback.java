/*
 * Loader callback that passes loaded plugins to the owner's updateList. On error it passes an
 * empty list, so updateList is called after both success and failure.
 */
package se.evrivik.lib.messenger;

import java.util.Collections;
import java.util.List;

import se.evrivik.lib.common.net.ErrorConverter;
import se.evrivik.lib.common.net.LoaderListener;
import se.evrivik.lib.mfr.plugin.Plugin;

/**
 * Коллбэк, обновляющий список плагинов
 */

class PluginListCallback
    implements LoaderListener<Plugin>
{
  final PickFavoritesFragment owner;

  PluginListCallback(final PickFavoritesFragment owner) {this.owner = owner;}

  @Override
  public void onLoaded(final List<Plugin> plugins) {
    owner.updateList(plugins);
  }

  @Override
  public void onError(final ErrorConverter converter) {
    owner.updateList(Collections.emptyList());
  }
}
