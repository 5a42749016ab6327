package se.evrivik.lib.messenger;

import java.util.List;

import se.evrivik.lib.mfr.plugin.Plugin;

/**
 * Posts a changed plugin list to the observers of the plugin results, on the main thread.
 */
class PluginsChangedTask implements Runnable
{
	final PluginLoader.PluginCache cache;
	final List<Plugin> plugins;

	PluginsChangedTask(PluginLoader.PluginCache cache, List<Plugin> plugins)
	{
		this.cache = cache;
		this.plugins = plugins;
	}

	@Override
	public void run()
	{
		cache.loader.results.add(new PluginLoader.PluginResult(plugins));
	}
}
