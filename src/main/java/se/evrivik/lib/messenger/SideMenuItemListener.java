/*
 * Handles a side-menu item tap: it logs a start event marked as coming from the menu, launches the
 * plugin with an empty bundle, hides the menu and logs that closing.
 */
package se.evrivik.lib.messenger;

import android.os.Bundle;

import se.evrivik.lib.mfr.plugin.Plugin;
import se.evrivik.lib.mfr.statistics.StatsEvents;

class SideMenuItemListener implements SideMenu.ItemClickCallback {
    
    
    
    final SideMenuController owner;

    
    
    SideMenuItemListener(SideMenuController owner) {this.owner = owner;}
    
    
    @Override
    public void onItemClick(SideMenu.MenuElement parent, Plugin plugin) {            
        StatsEvents.startPlugin(plugin.getId(), "menu");
        owner.controller.getPluginRegistry().launch(plugin, new Bundle());
        owner.setMenuVisible(false);
        StatsEvents.closeMenuForLaunch();
    }

}
