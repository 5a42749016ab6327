/*
 * Feeds each loaded plugin list into the controller's side menu by handing both to populateMenu.
 */
package se.evrivik.lib.messenger;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;
import se.evrivik.lib.mfr.plugin.Plugin;

class SideMenuPluginListCallback extends ResultCallback<Plugin> {

    

    final SideMenuController owner;

    

    SideMenuPluginListCallback(SideMenuController owner) {this.owner = owner;}

    

    @Override
    public void onLoaded(List<Plugin> result) {
        this.owner.populateMenu(owner.sideMenu, result);
    }

    
}
