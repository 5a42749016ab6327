/*
 * A lazily created single resolver. It maps the plugin type name "EsMaker" to EsMakerPlugin and
 * returns null for any other type name, including null, which tells the caller there is no match
 * here.
 */
package se.evrivik.lib.esmaker;

import se.evrivik.lib.mfr.plugin.InternalPlugin;
import se.evrivik.lib.mfr.plugin.PluginFactory;

public class EsMakerPluginProvider implements PluginFactory.InternalPluginResolver
{

    private static EsMakerPluginProvider instance;

    public static EsMakerPluginProvider getInstance()
    {
        if (instance == null) {
            instance = new EsMakerPluginProvider();
        }
        return instance;
    }

    @Override public Class<? extends InternalPlugin> resolve(String rs_type)
    {
        if ("EsMaker".equals(rs_type)) {
            return EsMakerPlugin.class;
        }
        return null;
    }
}
