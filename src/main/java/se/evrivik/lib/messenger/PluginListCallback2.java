package se.evrivik.lib.messenger;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;
import se.evrivik.lib.mfr.plugin.Plugin;

class PluginListCallback2 extends ResultCallback<Plugin> {

    

    final SideMenuController owner;

    

    PluginListCallback2(SideMenuController owner) {this.owner = owner;}

    

    @Override
    public void onLoaded(List<Plugin> result) {
        this.owner.populateMenu(owner.sideMenu, result);
    }

    
}
