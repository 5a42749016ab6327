/*
 * Filters plugins for the settings list, accepting a plugin only when its isShownInSettings call
 * returns true.
 */
package se.evrivik.lib.messenger;

import lib.common.util.core.Filter;
import se.evrivik.lib.mfr.plugin.Plugin;

class PluginFilter extends Filter<Plugin>
{
    final SettingsListFragment host;

    PluginFilter(SettingsListFragment host)
    {
        this.host = host;
    }

    @Override
    public boolean accept(final Plugin value)
    {
        return value.isShownInSettings();
    }
}
