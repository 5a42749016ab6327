/*
 * On a tap on a location row, puts the current category name and the selected location's name into
 * the fragment's map launch URI template, finds the plugin registered for the resulting URI, and
 * launches it with the URI's parameters copied into a Bundle, logging a statistics event. With no
 * template the tap is ignored, and with no matching plugin only a warning is logged.
 */
package se.evrivik.lib.mfr.category;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.PluginLoader;
import se.evrivik.lib.mfr.plugin.Plugin;
import se.evrivik.lib.mfr.statistics.StatsEvents;

class LocationClickListener implements AdapterView.OnItemClickListener {

  final CategoryContentsFragment owner;

  LocationClickListener(final CategoryContentsFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

    if (owner.mapLaunchUri != null) {
      final Location location = owner.locationsAdapter.getItem(position);
      final HashMap<String, String> tokens = new HashMap<>();

      // Values are URL-encoded before substitution so that reserved characters cannot break the
      // URI; for example, "Café & Bar" becomes "Caf%C3%A9%20%26%20Bar".
      tokens.put("CATEGORY_NAME", Uri.encode(owner.categoryName));
      tokens.put("SELECTED_LOCATION_NAME", Uri.encode(location.getName()));

      final Uri uri = Uri.parse(shared.lib.util.core.CommonUtils.expandTokens(owner.mapLaunchUri, tokens));
      final Plugin plugin = owner.app.getPluginByUri(uri);

      if (plugin == null) {
        Logger.warn("Plugin for map launch URI not found: " + uri);
      } else {
        final Bundle params = new Bundle();

        PluginLoader.copyUriParams(uri, params);
        StatsEvents.startPluginUri(plugin.getId(), "category_contents", uri);
        owner.app.getPluginRegistry().launch(plugin, params);
      }
    }
  }
}
