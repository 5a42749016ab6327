/*
 * Click handler for AuthListFragment rows. It treats the row view's tag as the plugin and launches
 * it through the plugin registry, after logging a start event.
 */
package se.evrivik.lib.mfr.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import se.evrivik.lib.mfr.plugin.AuthPlugin;
import se.evrivik.lib.mfr.statistics.StatsEvents;

class PluginClickListener implements AdapterView.OnItemClickListener
{
    final AuthListFragment owner;

    PluginClickListener(AuthListFragment authListFragment)
    {
        owner = authListFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Rows whose tag is not an AuthPlugin are ignored.
        if (view.getTag() instanceof AuthPlugin)
        {
            AuthPlugin plugin = (AuthPlugin) view.getTag();
            if (owner.chooserMode)
            {
                // In chooser mode the list is removed from the back stack before the chosen plugin
                // opens.
                owner.popBackStackIfNeeded();
            }
            Bundle data = new Bundle();
            StatsEvents.startPlugin(plugin.getId(), "auth_list");
            owner.app.getPluginRegistry().launch(plugin, data);
        }
    }
}
