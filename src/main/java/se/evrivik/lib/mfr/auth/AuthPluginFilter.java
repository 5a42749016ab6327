/*
 * Filter that passes only plugins that are AuthPlugin instances, added to AuthListFragment's
 * chain.
 */
package se.evrivik.lib.mfr.auth;

import se.evrivik.lib.mfr.plugin.AuthPlugin;
import se.evrivik.lib.mfr.plugin.Plugin;
import lib.common.util.core.Filter;

class AuthPluginFilter extends Filter<Plugin>
{
    final AuthListFragment owner;

    AuthPluginFilter(AuthListFragment frag)
    {
        owner = frag;
    }

    @Override
    public boolean accept(Plugin plugin)
    {
        return plugin instanceof AuthPlugin;
    }
}
