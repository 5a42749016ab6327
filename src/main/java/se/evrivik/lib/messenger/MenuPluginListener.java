/*
 * Relays an image-loaded notification to the side menu, which refreshes its callbacks for the
 * plugin concerned; the load result itself is not used.
 */
package se.evrivik.lib.messenger;

import se.evrivik.lib.mfr.plugin.ImagePlugin;
import se.evrivik.lib.mfr.plugin.ImagePlugin.ImageListener;
import se.evrivik.lib.mfr.plugin.ImagePlugin.ImageResult;

class MenuPluginListener implements ImageListener {


    final SideMenu menu;


    MenuPluginListener(SideMenu menu) {
        this.menu = menu;
    }


    @Override
    public void onImageLoaded(ImagePlugin plugin, ImageResult result) {
        menu.refreshCallbacks(plugin);
    }

}
