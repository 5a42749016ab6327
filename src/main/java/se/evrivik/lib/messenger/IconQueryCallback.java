/*
 * Row handler for a cached plugin image query: copies the row's URI and file path into the
 * caller's references as strings.
 */
package se.evrivik.lib.messenger;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import se.evrivik.lib.mfr.transaction.Database;
import se.evrivik.lib.mfr.transaction.DbColumn;

/**
 * Reads the source URI and the file path of a cached plugin image.
 */
class IconQueryCallback implements Database.RowProcessor
{
	final PluginLoader.PluginCache cache;
	final AtomicReference<String> uri;
	final AtomicReference<String> path;

	IconQueryCallback(PluginLoader.PluginCache cache, AtomicReference<String> uri, AtomicReference<String> path)
	{
		this.cache = cache;
		this.uri = uri;
		this.path = path;
	}

	@Override
	public void onRow(int index, Map<DbColumn, Object> data)
	{
		Object uriValue = data.get(PluginLoader.PluginCache.uriColumn);
		Object pathValue = data.get(PluginLoader.PluginCache.pathColumn);

		// Absent columns store null, and every row overwrites the references, so the last row
		// processed wins.
		uri.set(uriValue != null ? uriValue.toString() : null);
		path.set(pathValue != null ? pathValue.toString() : null);
	}
}
