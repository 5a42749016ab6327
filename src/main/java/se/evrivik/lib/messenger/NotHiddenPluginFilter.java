package se.evrivik.lib.messenger;

import se.evrivik.lib.mfr.plugin.Plugin;

class NotHiddenPluginFilter extends lib.common.util.core.Filter<Plugin>
{
   final PluginMenuFragment owner;

   /**
    * Constructor.
    *
    * @param owner
    */
   NotHiddenPluginFilter(final PluginMenuFragment owner)
   {
      this.owner = owner;
   }

   /**
    * Accepts every plugin except the one with the owner's plugin id.
    */
   @Override
   public boolean accept(final Plugin item)
   {
      // Objects.equals avoids exceptions on null ids. If both ids are null, the plugin is
      // rejected.
      return !java.util.Objects.equals(owner.pluginId, item.getId());
   }
}
