/*
 * Launches the tapped list row's plugin through the list fragment's application registry with an
 * empty bundle, after logging a start event marked as coming from the plugin list.
 */
package se.evrivik.lib.messenger;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import se.evrivik.lib.mfr.plugin.Plugin;
import se.evrivik.lib.mfr.statistics.StatsEvents;

class PluginListClickListener implements AdapterView.OnItemClickListener {

    
    
    final PluginListFragment owner;

    
    
    PluginListClickListener(PluginListFragment owner) {this.owner = owner;}

    
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows whose tag is not a plugin, a null tag included, are ignored.
        if (view.getTag() instanceof Plugin) {
            Plugin item = (Plugin) view.getTag();
            StatsEvents.startPlugin(item.getId(), "plugin_list");

            owner.app.getPluginRegistry().launch(item, new Bundle());
        }        
    }
}
