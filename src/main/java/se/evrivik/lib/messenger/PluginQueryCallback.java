/*
 * Row handler for the plugin cache query: parses each row's stored JSON into a plugin and appends
 * it to the caller's list.
 */
package se.evrivik.lib.messenger;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.plugin.Plugin;
import se.evrivik.lib.mfr.transaction.Database;
import se.evrivik.lib.mfr.transaction.DbColumn;

/**
 * Parses the plugins stored in the plugin cache table back into plugin instances.
 */
class PluginQueryCallback implements Database.RowProcessor
{
	final PluginLoader.PluginCache cache;
	final String uri;
	final ArrayList<Plugin> plugins;

	PluginQueryCallback(PluginLoader.PluginCache cache, String uri, ArrayList<Plugin> plugins)
	{
		this.cache = cache;
		this.uri = uri;
		this.plugins = plugins;
	}

	@Override
	public void onRow(int index, Map<DbColumn, Object> data)
	{
		Object json = data.get(PluginLoader.PluginCache.jsonColumn);

		try
		{
			// A null column becomes the text "null", which JSONObject rejects, so the row goes to
			// the catch.
			Plugin plugin = cache.loader.parsePlugin(new JSONObject(String.valueOf(json)), uri);
			if (plugin != null)
			{
				plugins.add(plugin);
			}
		}
		catch (JSONException e)
		{
			// Bad rows are logged and skipped, and later rows are still processed.
			Logger.error("Error parsing cached plugin (" + json + ")", e);
		}
	}
}
