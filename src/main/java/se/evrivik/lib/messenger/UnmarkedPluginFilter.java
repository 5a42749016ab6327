/*
 * Accepts only plugins that are not marked, rejecting every item whose isMarked returns true.
 */
package se.evrivik.lib.messenger;

import se.evrivik.lib.mfr.plugin.Plugin;

class UnmarkedPluginFilter extends lib.common.util.core.Filter<Plugin>
{
    final PluginMenuFragment fragment;

    UnmarkedPluginFilter(PluginMenuFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    @Override
    public boolean accept( Plugin item )
    { return !item.isMarked(); }
}
