/*
 * Launches the tapped grid cell's plugin through the grid fragment's application registry with an
 * empty bundle, after logging a start event marked as coming from the plugin grid.
 */
package se.evrivik.lib.messenger;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import se.evrivik.lib.mfr.plugin.Plugin;
import se.evrivik.lib.mfr.statistics.StatsEvents;

class PluginGridClickListener implements AdapterView.OnItemClickListener {
    
    
    

    final PluginGridFragment grid;

    
    

    PluginGridClickListener(PluginGridFragment grid) {this.grid = grid;}


    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Cells whose tag is not a plugin, a null tag included, are ignored.
        if (view.getTag() instanceof Plugin) {
            Plugin item = (Plugin) view.getTag();
            StatsEvents.startPlugin(item.getId(), "plugin_grid");
            grid.app.getPluginRegistry().launch(item, new Bundle());
        }       
    }
}
