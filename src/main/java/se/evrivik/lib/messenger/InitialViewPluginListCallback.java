/*
 * Ignores the loaded plugin list and only tells the main activity to show its initial view once
 * the result arrives.
 */
package se.evrivik.lib.messenger;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;
import se.evrivik.lib.mfr.plugin.Plugin;

class InitialViewPluginListCallback extends ResultCallback<Plugin>
{
    final MainActivity activity;
    InitialViewPluginListCallback( MainActivity activity )
    { this.activity = activity; }

    @Override
    public void onLoaded( List<Plugin> result )
    { activity.showInitialView(); }
}
