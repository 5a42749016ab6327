/*
 * Receives the loaded plugin list and replaces the fragment's adapter contents with it in list
 * order, then tells the list to redraw. Clearing first stops the reload on each resume from
 * duplicating rows, and an empty list leaves the services list empty.
 */
package se.evrivik.lib.mfr.debug;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;
import se.evrivik.lib.mfr.plugin.Plugin;

class ServicesCallback extends ResultCallback<Plugin>
{
    /** The containing fragment. */
    final ServicesFragment fragment;

    /**
     * Creates a new servicee callback.
     *
     * @param fragment   The containing fragment.
     */
    ServicesCallback(final ServicesFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    /** @inheritDoc */
    @Override
    public void onLoaded(final List<Plugin> plugins)
    {
        fragment.adapter.clear();

        for (Plugin p : plugins)
        {
            fragment.adapter.add(p);
        }

        fragment.adapter.notifyDataSetChanged();
    }
}
