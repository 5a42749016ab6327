/*
 * Resolves the internal plugin type name "Spot" to SpotPlugin for PluginFactory, and returns null
 * for any other name. The single instance is created lazily on the first getInstance call.
 */
package se.evrivik.lib.spot;

import se.evrivik.lib.mfr.plugin.InternalPlugin;
import se.evrivik.lib.mfr.plugin.PluginFactory;

public class SpotPluginProvider implements PluginFactory.InternalPluginResolver
{

    private static SpotPluginProvider instance;

    public static SpotPluginProvider getInstance()
    {
        if (instance == null) {
            instance = new SpotPluginProvider();
        }
        return instance;
    }

    @Override public Class<? extends InternalPlugin> resolve(String rs_type)
    {
        if ("Spot".equals(rs_type)) {
            return SpotPlugin.class;
        }
        return null;
    }
}
