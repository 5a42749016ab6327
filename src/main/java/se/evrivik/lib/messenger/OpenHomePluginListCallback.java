/*
 * Once the plugin list result arrives, discards the list and calls the activity's
 * openHomeOrIntent, so loading only triggers navigation.
 */
package se.evrivik.lib.messenger;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;
import se.evrivik.lib.mfr.plugin.Plugin;

class OpenHomePluginListCallback extends ResultCallback<Plugin>
{
    final MainActivity activity;
    OpenHomePluginListCallback( MainActivity activity )
    { this.activity = activity; }

    @Override
    public void onLoaded( List<Plugin> result )
    {
        activity.openHomeOrIntent();
    }
}
