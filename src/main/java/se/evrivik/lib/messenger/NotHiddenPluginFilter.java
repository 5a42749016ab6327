package se.evrivik.lib.messenger;

import se.evrivik.lib.mfr.plugin.Plugin;

class NotHiddenPluginFilter extends d.a.a.a.c_2<Plugin>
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
   public boolean a(final Plugin item)
   {
      return !d.a.a.a.e.a(owner.pluginId, item.getId());
   }
}
