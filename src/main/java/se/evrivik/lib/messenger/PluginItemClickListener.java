package se.evrivik.lib.messenger;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import se.evrivik.lib.mfr.plugin.Plugin;

/**
 * Click listener bound to the plugin item list in the {@link SettingsListFragment} class.
 * Passes the clicked plugin on to the plugin registry.
 */
class PluginItemClickListener implements AdapterView.OnItemClickListener {
   final SettingsListFragment owner;

   PluginItemClickListener(SettingsListFragment o) {
      this.owner = o;
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Rows whose tag is not a Plugin are ignored, so clicking them launches nothing.
      if (view.getTag() instanceof Plugin) {
         Plugin element = (Plugin) view.getTag();
         Bundle args = new Bundle();
         args.putInt(
               "view_type",
               1
         );
         // The plugin id is passed in the arguments as well as the plugin object itself.
         args.putString(
               "se.evrivik.lib.mfr.PluginId",
               element.getId()
         );
         owner.app.getPluginRegistry().launch(element, args);
      }
   }
}
