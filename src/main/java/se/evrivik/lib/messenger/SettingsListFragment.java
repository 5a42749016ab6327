package se.evrivik.lib.messenger;

import android.os.Bundle;
import android.widget.AdapterView;

import se.evrivik.lib.mfr.plugin.PluginSettingsListPlugin;
import se.evrivik.lib.mfr.plugin.Plugin;

/**
 * List fragment used to display lists of plugins in a "Settings" menu.
 */
public class SettingsListFragment<T extends PluginSettingsListPlugin> extends PluginListFragment<T> {
   /**
    * Creates a filter populated with the default item handlers and those added by
    * {@link #registerItemHandlers}.
    *
    * @return The new filter instance.
    */
   @Override
   protected lib.common.util.core.Filter<Plugin> createFilter() {
      // Defaults are added before registerItemHandlers, so subclass handlers come after them in
      // the chain.
      lib.common.util.core.FilterChain<Plugin> result = new lib.common.util.core.FilterChain<>();
      registerDefaultHandlers(result);
      registerItemHandlers(result);
      return result;
   }

   /**
    * Creates a click handler ({@link PluginItemClickListener}) that will be bound to the main ListView
    * managed by this fragment.
    *
    * @return The new item click listener.
    */
   @Override
   protected AdapterView.OnItemClickListener createItemClickListener() {
      return new PluginItemClickListener(this);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   /**
    * Registers this fragments main set of item handlers.
    *
    * @param result Target parent instance that will be initialized with the supplied handlers.
    */
   @SuppressWarnings("unused")
   protected void registerItemHandlers(lib.common.util.core.FilterChain<Plugin> result) {
      // A subclass that overrides this drops PluginFilter unless it calls super.
      result.add(new PluginFilter(this));
   }
}
