package se.evrivik.lib.messenger;

import se.evrivik.lib.mfr.plugin.Plugin;

class UnmarkedPluginFilter extends d.a.a.a.c_2<Plugin>
{
    final PluginMenuFragment fragment;

    UnmarkedPluginFilter(PluginMenuFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    @Override
    public boolean a( Plugin item )
    { return !item.isMarked(); }
}
