/*
 * Image listener that hands a loaded plugin image to its menu fragment's applyIcon, ignoring
 * callbacks that arrive while the fragment is not added.
 */
package se.evrivik.lib.messenger;

import se.evrivik.lib.mfr.plugin.ImagePlugin;

class PluginChangeListener implements ImagePlugin.ImageListener
{
   final PluginMenuFragment owner;

   /**
    * Constructor.
    *
    * @param owner
    */
   PluginChangeListener(final PluginMenuFragment owner)
   {
      this.owner = owner;
   }

   @Override
   public void onImageLoaded(final ImagePlugin plugin, final ImagePlugin.ImageResult result)
   {
      if (owner.isAdded() == false)
      {
         return;
      }
      owner.applyIcon(plugin);

   }
}
