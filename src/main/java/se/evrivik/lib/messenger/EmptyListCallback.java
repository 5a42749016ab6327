/*
 * When the plugin list result arrives, sets the fragment's empty label to the no-plugins text and
 * passes the list to the fragment.
 */
package se.evrivik.lib.messenger;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;
import se.evrivik.lib.mfr.plugin.Plugin;

class EmptyListCallback extends ResultCallback<Plugin>
{
    final PluginMenuFragment fragment;
    EmptyListCallback( PluginMenuFragment fragment )
    { this.fragment = fragment; }

    @Override
    public void onLoaded( List<Plugin> result )
    {
        // The text is set even for a non-empty list; this callback never changes the label's
        // visibility.
        fragment.emptyLabel.setText( R.string.plugins_none );
        fragment.updateItems( result );
    }
}
