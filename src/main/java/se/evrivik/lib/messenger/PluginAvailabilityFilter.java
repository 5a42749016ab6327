package se.evrivik.lib.messenger;

import se.evrivik.lib.mfr.plugin.Plugin;

class PluginAvailabilityFilter extends d.a.a.a.c_2<Plugin>
{
    final PluginMenuFragment fragment;
    PluginAvailabilityFilter( PluginMenuFragment fragment )
    { this.fragment = fragment; }

    @Override
    public boolean a( Plugin item )
    { return fragment.loader.isAvailable(item); }
}
