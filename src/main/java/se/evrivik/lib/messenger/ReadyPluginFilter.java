package se.evrivik.lib.messenger;

import se.evrivik.lib.mfr.plugin.Plugin;

class ReadyPluginFilter extends d.a.a.a.c_2<Plugin>
{
    final PluginMenuFragment fragment;

    ReadyPluginFilter(PluginMenuFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    @Override
    public boolean a( Plugin item )
    { return item.isReady(); }
}
