/*
 * Keeps a plugin only when the fragment's loader reports it as shown; the loader is read on each
 * call, so it must be set.
 */
package se.evrivik.lib.messenger;

import se.evrivik.lib.mfr.plugin.Plugin;

class PluginAvailabilityFilter extends lib.common.util.core.Filter<Plugin>
{
    final PluginMenuFragment fragment;
    PluginAvailabilityFilter( PluginMenuFragment fragment )
    { this.fragment = fragment; }

    @Override
    public boolean accept( Plugin item )
    { return fragment.loader.isShown(item); }
}
