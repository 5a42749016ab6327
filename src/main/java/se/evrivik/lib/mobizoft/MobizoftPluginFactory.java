/*
 * Maps the plugin id "Mobizoft" to MobizoftPlugin for the plugin factory and returns null for any
 * other id. The resolver is a single instance created on first use.
 */
package se.evrivik.lib.mobizoft;

import se.evrivik.lib.mfr.plugin.InternalPlugin;
import se.evrivik.lib.mfr.plugin.PluginFactory;

public class MobizoftPluginFactory implements PluginFactory.InternalPluginResolver {

    static private MobizoftPluginFactory instance;

    static public MobizoftPluginFactory getInstance() {

        if(instance == null){
            instance = new MobizoftPluginFactory();
        }

        return instance;
    }

    @Override
    public Class<? extends InternalPlugin> resolve(final String pluginId) {
        if ("Mobizoft".equals(pluginId)) {
            return MobizoftPlugin.class;
        }
        return null;
    }
}
