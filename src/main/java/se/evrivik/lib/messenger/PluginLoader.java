/*
 * Loads the plugin list and plugin images through the transaction framework and caches them in
 * SQLite, in files and in memory. The loader is registered with a TransactionManager under one
 * base key and acts as its handler, request and response factory. Two child keys tell plugin-list
 * transactions apart from image transactions, and transaction headers carry the server URI and
 * plugin id between stages. createRequest builds an HTTP request from a header URI. createResponse
 * parses JSON into plugins, attaching image loaders for icons and backgrounds, or wraps raw image
 * bytes. The nested PluginCache serves and stores both kinds, and the lookup methods search a copy
 * of its in-memory list.
 */
package se.evrivik.lib.messenger;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.net.AccessedUrlLog;
import se.evrivik.lib.common.net.HttpRequestListener;
import se.evrivik.lib.mfr.auth.PluginDescriptor;
import se.evrivik.lib.mfr.plugin.AuthPlugin;
import se.evrivik.lib.mfr.plugin.ExternalPlugin;
import se.evrivik.lib.mfr.plugin.ImagePlugin;
import se.evrivik.lib.mfr.plugin.InternalPlugin;
import se.evrivik.lib.mfr.plugin.Plugin;
import se.evrivik.lib.mfr.plugin.PluginGridPlugin;
import se.evrivik.lib.mfr.plugin.PluginType;
import se.evrivik.lib.mfr.plugin.WebAppPlugin;
import se.evrivik.lib.mfr.statistics.StatisticsTracker;
import se.evrivik.lib.mfr.transaction.DatabaseHandlerFactory;
import se.evrivik.lib.mfr.transaction.Database;
import se.evrivik.lib.mfr.transaction.DbColumn;
import se.evrivik.lib.mfr.transaction.Guid;
import se.evrivik.lib.mfr.transaction.HttpRequest;
import se.evrivik.lib.mfr.transaction.HttpResponse;
import se.evrivik.lib.mfr.transaction.Payload;
import se.evrivik.lib.mfr.transaction.PayloadList;
import se.evrivik.lib.mfr.transaction.RequestFactory;
import se.evrivik.lib.mfr.transaction.ResponseFactory;
import se.evrivik.lib.mfr.transaction.SqliteHandler;
import se.evrivik.lib.mfr.transaction.Transaction;
import se.evrivik.lib.mfr.transaction.TransactionManager;
import se.evrivik.lib.mfr.transaction.TransactionRequest;
import se.evrivik.lib.mfr.transaction.TransactionResult;
import shared.lib.util.core.CommonUtils;
import shared.lib.util.core.ObservableValue;

/** Handles transactions against the server for getting plugins. */
public class PluginLoader implements DatabaseHandlerFactory, RequestFactory, ResponseFactory
{
	final ObservableValue<PluginResult> results;
	final MfrApplication context;
	private final HttpRequestListener config;
	/**
	 * Created in the constructor; getHandler also recreates it if the field is ever null.
	 */
	private PluginCache cache;
	/**
	 * The three keys are created lazily on first use. The two load keys are children of txKey,
	 * which is how getHandler recognises both through their base.
	 */
	private Guid txKey;
	private Guid pluginsLoadKey;
	private Guid iconLoadKey;

	PluginLoader(MfrApplication context, HttpRequestListener config)
	{
		this.context = context;
		this.config = config;
		results = new ObservableValue<>();
		cache = new PluginCache(this);
	}

	/** Returns the observable holding the plugin results. */
	public ObservableValue<PluginResult> getResults()
	{
		return results;
	}

	public Guid getTxKey()
	{
		if (txKey == null)
		{
			// Base key shared by register, getHandler and the PluginCache constructor, so once it
			// is created the same instance is reused.
			txKey = Guid.create("mfr", "tx");
		}

		return txKey;
	}

	public Guid getIconLoadKey()
	{
		if (iconLoadKey == null)
		{
			// Child key for image downloads; parsePlugin stamps it on every ImagePlugin it
			// creates.
			iconLoadKey = Guid.withSubId(getTxKey(), "load_plugin_icon");
		}

		return iconLoadKey;
	}

	public Guid getPluginsLoadKey()
	{
		if (pluginsLoadKey == null)
		{
			pluginsLoadKey = Guid.withSubId(getTxKey(), "load_plugins");
		}

		return pluginsLoadKey;
	}

	/**
	 * Returns the first plugin in cache order whose isActive is true, or null when none is. The
	 * loop runs over a copy, so concurrent cache updates cannot disturb it.
	 */
	public Plugin getActivePlugin()
	{
		for (Plugin plugin : cache.getPlugins())
		{
			if (plugin.isActive())
			{
				return plugin;
			}
		}

		return null;
	}

	/**
	 * Registers transaction handlers with the given manager.
	 *
	 * @param manager The transaction manager to register handlers with.
	 */
	void register(TransactionManager manager)
	{
		// The same object is passed in all three factory roles, keyed on txKey.
		manager.registerHandlers(getTxKey(), this, this, this);
	}

	/**
	 * Checks if a URL parameter is an internal parameter or not. Matching internal parameters are copied to the
	 * plugin bundle as integers.
	 *
	 * @param key The name of the URL parameter
	 * @return <b>True</b> if this is an internal parameter, otherwise <b>False</b>.
	 */
	private static boolean isInternalKey(String key)
	{
		// Matching is exact and case-sensitive. Values for these keys must parse as int in
		// copyUriParams, or Integer.parseInt throws NumberFormatException.
		if (key.equals("view_type"))
		{
			return true;
		}
		if (key.equals("se.evrivik.lib.mfr.TargetRequest"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the transaction handler required for the given destination.
	 *
	 * @param destination The destination to retrieve a handler for.
	 * @return If the given destination is {@link #getTxKey()} or one of its children the plugin cache is returned, otherwise <b>null</b> is returned.
	 */
	@Override
	public SqliteHandler getHandler(Guid destination)
	{
		// Any destination whose base matches txKey gets the single PluginCache. This covers both
		// the plugins and the icon load keys.
		if (getTxKey().matches(destination.getBase()))
		{
			if (cache == null)
			{
				cache = new PluginCache(this);
			}

			return cache;
		}

		return null;
	}

	@Override
	public TransactionRequest createRequest(Transaction tx, Payload body)
	{
		// Call to load plugins from the server.
		if (getPluginsLoadKey().matches(tx.getGuid()))
		{
			// The server URI arrives in the transaction header set by the caller. The config
			// listener is attached as the request body object.
			Uri uri = Uri.parse(tx.getHeaders().get("mfr.loadplugin.uri"));
			HttpRequest request = new HttpRequest();
			request.setBody(config);
			request.setUri(uri);

			return request;
		}
		// Call to get-and-save plugin icon from server
		if (getIconLoadKey().matches(tx.getGuid()))
		{
			// Retrieve the URI from the headers of the transaction.
			Uri uri = Uri.parse(tx.getHeaders().get("mfr.loadicon.uri"));
			HttpRequest request = new HttpRequest();
			request.setBody(config);
			request.setUri(uri);

			return request;
		}

		return null;
	}

	@Override
	public TransactionResult createResponse(Transaction tx, int status, byte[] data, Payload fallbackData)
	{
		if (getPluginsLoadKey().matches(tx.getGuid()))
		{
			// Stays null when there is no body or when the whole body fails to parse, so the
			// response then carries no plugin data.
			PayloadList<Plugin> plugins = null;

			if (data != null)
			{
				try
				{
					// The body must be a JSON object with a "plugins" array, for example
					// {"plugins":[{...},{...}]}.
					String s = new String(data, "UTF8");
					try
					{
						// This is the source list URI. parsePlugin copies it into each image's
						// headers so cached images are tied to the list they came from.
						String key = tx.getHeaders().get("mfr.loadplugin.uri");
						JSONArray pluginsArray = new JSONObject(s).getJSONArray("plugins");
						ArrayList<Plugin> list = new ArrayList<>();

						for (int i = 0; i < pluginsArray.length(); ++i)
						{
							JSONObject item = pluginsArray.getJSONObject(i);
							// Each item is parsed on its own. A malformed entry is logged and
							// skipped while the rest still load, and a null result from
							// parsePlugin also drops the item. Three items with one bad entry give
							// a list of two.
							try
							{
								Plugin plugin = parsePlugin(item, key);
								if (plugin != null)
								{
									list.add(plugin);
								}
							}
							catch (JSONException e)
							{
								Logger.error("Error parsing plugin item from JSON (" + item + ")", e);
							}
						}

						plugins = new PayloadList<Plugin>(list);
						String template = "Received %d plugins from server";
						Object[] params = new Object[]{list.size()};
						Logger.debug(String.format(template, params));
					}
					catch (JSONException e)
					{
						// A failed whole-body parse leaves plugins null, not an empty list.
						String template = "Error parsing load plugins response (%s) as JSON";
						Object[] params = new Object[]{s};
						Logger.error(String.format(template, params), e);
					}
				}
				catch (UnsupportedEncodingException e)
				{
					Logger.error("Error decoding load plugins response", e);
				}
			}

			// A response is built on every path, including decode and parse errors, so the status
			// code and fallback data always reach the transaction layer.
			HttpResponse response = new HttpResponse();
			response.setFallbackData(fallbackData);
			response.setStatusCode(status);
			response.setData(plugins);

			return response;
		}
		else if (getIconLoadKey().matches(tx.getGuid()))
		{
			// Image bytes are wrapped as they are, without decoding. The error is logged only when
			// there is neither data nor fallback data, so a cached fallback keeps it quiet.
			ImagePlugin.ImageResult image = null;
			if (data != null)
			{
				image = new ImagePlugin.ImageResult(data);
			}
			else
			{
				if (fallbackData == null)
				{
					Object[] fields = new Object[]{tx.getHeaders().get("mfr.loadicon.uri"), status};
					Logger.error(String.format("Error loading plugin icon (%s), status: %d", fields));
				}
			}

			HttpResponse response = new HttpResponse();
			response.setFallbackData(fallbackData);
			response.setStatusCode(status);
			response.setData(image);

			return response;
		}

		return null;
	}

	/**
	 * Delegates JSON parsing to the plugin manager. For each icon or background URI it then
	 * attaches an ImagePlugin that later runs an icon-load transaction. The headers carry the
	 * plugin id, the image type ("icon" or "background"), the image URI and the source list URI.
	 * The cache uses the id, type and source URI as its lookup key and compares the image URI to
	 * detect stale files.
	 */
	Plugin parsePlugin(JSONObject item, String uri) throws JSONException
	{
		Plugin plugin = context.getPluginManager().parsePlugin(item);
		if (plugin != null)
		{
			if (plugin.getIconUri() != null)
			{
				Map<String, String> headers = new HashMap<>();
				headers.put("mfr.loadicon.plugin_id", plugin.getId());
				headers.put("mfr.loadicon.type", "icon");
				headers.put("mfr.loadicon.uri", plugin.getIconUri().toString());
				headers.put("mfr.loadplugin.uri", uri);
				plugin.setIcon(new ImagePlugin(getIconLoadKey(), headers, null, Transaction.CachePolicy.TX_CACHE_AND_SERVER));
			}

			if (plugin.getBackgroundUri() != null)
			{
				Map<String, String> headers = new HashMap<>();
				headers.put("mfr.loadicon.plugin_id", plugin.getId());
				headers.put("mfr.loadicon.type", "background");
				headers.put("mfr.loadicon.uri", plugin.getBackgroundUri().toString());
				headers.put("mfr.loadplugin.uri", uri);
				plugin.setBackground(new ImagePlugin(getIconLoadKey(), headers, null, Transaction.CachePolicy.TX_CACHE_AND_SERVER));
			}
		}

		return plugin;
	}

	/**
	 * Returns the plugin configured as the default plugin.
	 *
	 * @return The plugin configured as the default plugin if found, otherwise a {@link PluginGridPlugin} is searched.
	 * If both of these fail the first plugin from the plugin list is returned. If the plugin list is empty
	 * <b>null</b> is returned.
	 */
	public Plugin getDefaultPlugin()
	{
		List<Plugin> plugins = cache.getPlugins();
		for (Plugin plugin : plugins)
		{
			if (plugin.isHomeScreen())
			{
				return plugin;
			}
		}

		Plugin plugin = findPlugin(PluginGridPlugin.class);
		// Fallback order is: flagged home screen, then the first PluginGridPlugin, then the first
		// plugin in the list.
		if (plugin == null && !plugins.isEmpty())
		{
			plugin = plugins.get(0);
		}
		// The fallback is flagged as home screen, so later calls return it from the first loop.
		// For example, with no flag set and no grid plugin, plugins.get(0) is chosen and flagged.
		if (plugin != null)
		{
			plugin.setHomeScreen(true);
		}

		return plugin;
	}

	/**
	 * Finds the first plugin from the available plugins having the given implementation.
	 *
	 * @param cls The plugin implementation to search for.
	 * @return The first plugin with the given implementation, otherwise <b>null</b>.
	 */
	public <T extends Plugin> T findPlugin(Class<T> cls)
	{
		List<Plugin> plugins = cache.getPlugins();
		for (Plugin plugin : plugins)
		{
			// Subclasses of cls also match, because isInstance is used rather than an exact class
			// comparison.
			if (plugin != null && cls.isInstance(plugin))
			{
				return cls.cast(plugin);
			}
		}

		return null;
	}

	/**
	 * Searches for the plugin having the given identity.
	 *
	 * @param id The identity of the plugin to search for.
	 * @return The plugin having the given identity if found, otherwise <b>null</b>.
	 */
	public Plugin getPluginById(String id)
	{
		if (id == null)
		{
			return null;
		}

		List<Plugin> plugins = cache.getPlugins();
		for (Plugin plugin : plugins)
		{
			// Null entries are skipped, and the id is compared with equals, so the match is
			// case-sensitive.
			if (plugin != null && id.equals(plugin.getId()))
			{
				return plugin;
			}
		}

		return null;
	}

	/**
	 * Scans fromPlugin's launch conditions for plugins of type cls. Exactly one match is returned
	 * and no match gives null. A second match is logged as a configuration error and also gives
	 * null. A descriptor whose id is not in the cache resolves to null, which never passes
	 * isInstance.
	 */
	public <T extends AuthPlugin> T findAuthPlugin(Class<T> cls, Plugin fromPlugin)
	{
		T result = null;
		List<PluginDescriptor> descriptors = fromPlugin.getLaunchConditions();
		if (descriptors != null)
		{
			for (PluginDescriptor d : fromPlugin.getLaunchConditions())
			{
				Plugin plugin = getPluginById(d.getPluginId());
				if (cls.isInstance(plugin))
				{
					if (result != null)
					{
						String message = "Illegal configuration for plugin ";
						message += fromPlugin;
						message += ", multiple launch conditions of the same method!";
						Logger.error(message);

						return null;
					}

					result = cls.cast(plugin);
				}
			}
		}

		return result;
	}

	/**
	 * Attempts to find the plugin from the given parameters.
	 *
	 * @param params The URI containing the parameters to search the plugin by.
	 * @return The plugin matching the given parameters, otherwise <b>null</b>.
	 */
	public Plugin findPluginByUri(Uri params)
	{
		if (params == null)
		{
			return null;
		}

		// "type" must be the exact name of a PluginType constant. Any other name makes valueOf
		// throw, and the method then returns null.
		String paramVal = params.getQueryParameter("type");
		Class<? extends Plugin> cls = null;

		if (paramVal != null)
		{
			try
			{
				switch (PluginType.valueOf(paramVal))
				{
					case AUTH:
						cls = AuthPlugin.class;
						break;
					case WEB_APP:
						cls = WebAppPlugin.class;
						break;
					case EXTERNAL:
						cls = ExternalPlugin.class;
						break;
					case INTERNAL:
						cls = InternalPlugin.class;
						break;
				}
			}
			catch (IllegalArgumentException e)
			{
				return null;
			}
		}

		// internal_app_id overrides whatever class "type" chose. With
		// ?type=WEB_APP&internal_app_id=x, the search uses the class the plugin manager returns
		// for x, and a null from that lookup ends the search with null.
		paramVal = params.getQueryParameter("internal_app_id");
		if (paramVal != null)
		{
			cls = context.getPluginManager().findInternalPluginClass(paramVal);
		}
		if (cls == null)
		{
			return null;
		}

		List<Plugin> plugins = cache.getPlugins();

		// Returns the first cached plugin that is an instance of the chosen class, so subclasses
		// count as matches.
		for (Plugin plugin : plugins)
		{
			if (cls.isInstance(plugin))
			{
				return plugin;
			}
		}

		return null;
	}

	/**
	 * Copies the parameters (query part) from the given URL to the given bundle.
	 *
	 * @param from URI to parse for parameters.
	 * @param to   Bundle to which the parameters are added.
	 */
	public static void copyUriParams(Uri from, Bundle to)
	{
		// "type" and "internal_app_id" are dropped because findPluginByUri reads them to choose
		// the plugin. Internal keys become ints and every other key becomes a string. For
		// ?view_type=2&title=Hi, the bundle gets int 2 and string "Hi". For a repeated key,
		// getQueryParameter yields only the first value.
		for (String key : from.getQueryParameterNames())
		{
			String value = from.getQueryParameter(key);
			if (key.equals("type"))
			{
			}
			else if (key.equals("internal_app_id"))
			{
			}
			else if (isInternalKey(key))
			{
				to.putInt(key, Integer.parseInt(value));
			}
			else
			{
				to.putString(key, value);
			}
		}
	}

	/** Observable container for a list of {@link Plugin}. */
	public static class PluginResult
	{
		private final List<Plugin> plugins;

		public PluginResult(List<Plugin> plugins)
		{
			this.plugins = plugins;
		}

		public List<Plugin> getPlugins()
		{
			return plugins;
		}
	}

	/**
	 * Collects the additions and removals reported during a list merge and holds back the plugin
	 * callbacks until dispatchChanges, so they run only after the merge has finished. Identity is
	 * decided by plugin id and content by contentEquals.
	 */
	private static class PluginDiffCallback implements CommonUtils.DiffCallback<Plugin>
	{
		private final ArrayList<Plugin> removedPlugins = new ArrayList<>();
		private final ArrayList<Plugin> addedPlugins = new ArrayList<>();

		@Override
		public boolean isSameItem(Plugin item1, Plugin item2)
		{
			return item1.getId().equals(item2.getId());
		}

		@Override
		public boolean hasSameContent(Plugin item1, Plugin item2)
		{
			return item1.contentEquals(item2);
		}

		@Override
		public void onItemAdded(Plugin plugin)
		{
			addedPlugins.add(plugin);
		}

		@Override
		public void onItemRemoved(Plugin plugin)
		{
			removedPlugins.add(plugin);
		}

		/**
		 * Removals are dispatched before additions. A RuntimeException from one callback is logged
		 * and does not stop the remaining callbacks.
		 */
		void dispatchChanges()
		{
			for (Plugin plugin : removedPlugins)
			{
				try
				{
					plugin.onRemoved();
				}
				catch (RuntimeException e)
				{
					String message = "Error in callback to removed plugin: " + plugin;
					Logger.warn(message, e);
				}
			}
			for (Plugin plugin : addedPlugins)
			{
				try
				{
					plugin.onAdded();
				}
				catch (RuntimeException e)
				{
					String message = "Error in callback to added plugin: " + plugin;
					Logger.warn(message, e);
				}
			}
		}
	}

	/**
	 * SQLite-backed handler that keeps the plugins of one source URI in memory at a time. The
	 * plugin table stores each plugin's JSON keyed by id and source URI. The pluginicon table maps
	 * a plugin id, image type and source URI to the image's remote URI and a file name inside a
	 * per-source directory. The in-memory list and currentUri are accessed under lock.
	 */
	static class PluginCache extends SqliteHandler
	{
		static final DbColumn idColumn = new DbColumn("id", DbColumn.ColumnType.Text, "TEXT NOT NULL");
		static final DbColumn jsonColumn = new DbColumn("json", DbColumn.ColumnType.Text, "TEXT NOT NULL");
		private static final DbColumn sourceUriColumn = new DbColumn("source_uri", DbColumn.ColumnType.Text, "TEXT NOT NULL");
		private static final DbColumn pluginIdColumn = new DbColumn("plugin_id", DbColumn.ColumnType.Text, "TEXT NOT NULL");
		private static final DbColumn typeColumn = new DbColumn("type", DbColumn.ColumnType.Text, "TEXT NOT NULL");
		static final DbColumn uriColumn = new DbColumn("uri", DbColumn.ColumnType.Text, "TEXT NOT NULL");
		static final DbColumn pathColumn = new DbColumn("path", DbColumn.ColumnType.Text, "TEXT NOT NULL");
		/**
		 * Has the same column name as sourceUriColumn but is a separate object, used for the
		 * pluginicon table.
		 */
		private static final DbColumn iconSourceUriColumn = new DbColumn("source_uri", DbColumn.ColumnType.Text, "TEXT NOT NULL");
		private static final DbColumn[] pluginColumns = new DbColumn[]{idColumn, jsonColumn, sourceUriColumn};
		private static final DbColumn[] pluginIconColumns = new DbColumn[]{pluginIdColumn, typeColumn, uriColumn, pathColumn, iconSourceUriColumn};
		private final ArrayList<Plugin> plugins;
		private final Object lock;
		final PluginLoader loader;
		/**
		 * Source URI whose plugins are currently in memory. A transaction for a different URI
		 * clears the list before anything else happens.
		 */
		private String currentUri;

		public PluginCache(PluginLoader loader)
		{
			// The base key is also the handler identity passed to SqliteHandler, which ties this
			// cache to the keys getHandler routes here.
			super(loader.context, loader.getTxKey());
			this.lock = new Object();
			plugins = new ArrayList<>();
			this.loader = loader;
		}

		/**
		 * Takes a copy before clearing, so each old plugin's onRemoved runs once the list is
		 * already empty. Unlike dispatchChanges, a RuntimeException here is not caught. The lock
		 * is reentrant, so callers already holding it can call this.
		 */
		private void clearPlugins()
		{
			synchronized (lock)
			{
				List<Plugin> plugins = getPlugins();
				this.plugins.clear();

				for (Plugin plugin : plugins)
				{
					plugin.onRemoved();
				}
			}
		}

		private List<Plugin> getPlugins()
		{
			synchronized (lock)
			{
				// Returns a copy, so callers can iterate without holding the lock.
				return new ArrayList<>(plugins);
			}
		}

		@Override
		protected int getSchemaVersion()
		{
			return 1;
		}

		@Override
		protected void onCreateDatabase(Database db)
		{
			db.createTable("plugin", pluginColumns);
			String name = "idx_plugin_id_source_uri";
			// The index covers plugin id and source URI, the pair used when plugins are restored
			// and replaced per source.
			db.createIndex(name, "plugin", new DbColumn[]{idColumn, sourceUriColumn});
			db.createTable("pluginicon", pluginIconColumns);
			name = "idx_pluginicon_plugin_id_source_uri";
			db.createIndex(name, "pluginicon", new DbColumn[]{pluginIdColumn, typeColumn, iconSourceUriColumn});
		}

		@Override
		protected void onOpenDatabase(Database db)
		{
			// When the database opens, the in-memory list is filled from the rows stored for the
			// plugin URL the application builds now.
			currentUri = loader.context.buildPluginUrl();
			restorePlugins(db, currentUri);
		}

		@Override
		protected Payload readCachedData(Transaction tx, Database db)
		{
			if (loader.getPluginsLoadKey().matches(tx.getGuid()))
			{
				synchronized (lock)
				{
					String uri = tx.getHeaders().get("mfr.loadplugin.uri");
					// A new source URI discards the in-memory plugins, so plugins from two sources
					// are never mixed.
					if (!uri.equals(currentUri))
					{
						clearPlugins();
						currentUri = uri;
					}

					// Empty memory falls back to the database. If the list is still empty, null is
					// returned, meaning there is no cached data.
					if (plugins.isEmpty())
					{
						restorePlugins(db, currentUri);
						if (plugins.isEmpty())
						{
							return null;
						}
					}
					return new PayloadList<Plugin>(getPlugins());
				}
			}
			else if (loader.getIconLoadKey().matches(tx.getGuid()))
			{
				synchronized (lock)
				{
					String pluginId = tx.getHeaders().get("mfr.loadicon.plugin_id");
					String type = tx.getHeaders().get("mfr.loadicon.type");
					String uri = tx.getHeaders().get("mfr.loadicon.uri");
					String sourceUri = tx.getHeaders().get("mfr.loadplugin.uri");

					String where = pluginIdColumn.getName() + " = ?";
					where += " AND " + typeColumn.getName() + " = ?";
					where += " AND " + iconSourceUriColumn.getName() + " = ?";
					String[] args = new String[]{pluginId, type, sourceUri};
					final AtomicReference<String> uriRef = new AtomicReference<>();
					final AtomicReference<String> pathRef = new AtomicReference<>();

					db.selectRows("pluginicon", pluginIconColumns, where, args, new IconQueryCallback(this, uriRef, pathRef));

					// The stored image URI must equal the requested one. A reference the callback
					// left unset stays null and never equals uri, so a changed or absent entry
					// returns null and the image is fetched again.
					if (!uri.equals(uriRef.get()))
					{
						String message = "Cached plugin ";
						message += type;
						message += " image is out-of-date for plugin: ";
						message += pluginId;
						message += ". URI has changed from ";
						message += uriRef;
						message += " to ";
						message += uri;
						Logger.debug(message);
						return null;
					}

					// Without a stored path, control falls through to the final return of null.
					if (pathRef.get() != null)
					{
						File iconDir = getIconDirectory(sourceUri);
						if (iconDir == null)
						{
							return null;
						}

						// Stored paths are bare file names that are resolved against the
						// per-source icon directory.
						File file = new File(iconDir, pathRef.get());
						if (file.isFile())
						{
							byte[] data;
							try
							{
								FileInputStream in = new FileInputStream(file);
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								CommonUtils.copyStream(in, out, 1024);

								data = out.toByteArray();
							}
							catch (IOException e)
							{
								String message = "Failed to read plugin icon file: ";
								message += file;

								Logger.warn(message);
								return null;
							}

							return new ImagePlugin.ImageResult(data);
						}
						else
						{
							Logger.warn("Plugin icon file not found: " + file);
						}
					}
				}
			}

			return null;
		}

		@Override
		protected void storeCachedData(Payload data, Transaction tx, Database db)
		{
			if (loader.getPluginsLoadKey().matches(tx.getGuid()))
			{
				synchronized (lock)
				{
					@SuppressWarnings("unchecked")
					List<Plugin> plugins = ((PayloadList<Plugin>) data).getValue();
					String uri = tx.getHeaders().get("mfr.loadplugin.uri");
					if (!uri.equals(currentUri))
					{
						clearPlugins();
						currentUri = uri;
					}
					// The in-memory list is merged first. All rows for this source are then
					// deleted and rewritten from the merged list, so the table mirrors memory.
					updatePlugins(plugins);
					String where = sourceUriColumn.getName() + " = ?";
					String[] args = new String[]{uri};
					db.deleteRows("plugin", where, args);

					ArrayList<Map<DbColumn, Object>> values = new ArrayList<>();
					for (Plugin plugin : this.plugins)
					{
						Map<DbColumn, Object> map = new HashMap<>();
						map.put(idColumn, plugin.getId());
						map.put(jsonColumn, plugin.toJson());
						map.put(sourceUriColumn, uri);
						values.add(map);
					}
					db.insertRows("plugin", values);
					String template = "Stored %d plugins to cache for URI: %s";
					Object[] params = new Object[]{this.plugins.size(), uri};
					Logger.debug(String.format(template, params));
				}
				// Runs after the lock is released, once the plugin list has been stored.
				StatisticsTracker.getInstance(loader.context).sendPendingReports(null);
			}
			else if (loader.getIconLoadKey().matches(tx.getGuid()))
			{
				synchronized (lock)
				{
					String pluginId = tx.getHeaders().get("mfr.loadicon.plugin_id");
					String type = tx.getHeaders().get("mfr.loadicon.type");
					String uri = tx.getHeaders().get("mfr.loadicon.uri");
					String sourceUri = tx.getHeaders().get("mfr.loadplugin.uri");

					String where = pluginIdColumn.getName() + " = ?";
					where += " AND " + typeColumn.getName() + " = ?";
					where += " AND " + iconSourceUriColumn.getName() + " = ?";
					String[] args = new String[]{pluginId, type, sourceUri};
					// The old row is deleted before any write, so a failed directory or file write
					// leaves no row and the next read returns null.
					db.deleteRows("pluginicon", where, args);

					ImagePlugin.ImageResult image = (ImagePlugin.ImageResult) data;
					byte[] bytes = image.getData();
					if (bytes != null)
					{
						File iconDir = getIconDirectory(sourceUri);
						if (iconDir == null)
						{
							return;
						}

						// The file name is "<pluginId>_<type>", for example "abc_icon". A new
						// image for the same plugin and type overwrites the earlier file.
						String filename = String.format("%s_%s", pluginId, type);
						File file = new File(iconDir, filename);

						try
						{
							ByteArrayInputStream in = new ByteArrayInputStream(bytes);
							FileOutputStream out = new FileOutputStream(file);
							// Math.min keeps the size argument no larger than the data, for
							// example 300 for a 300-byte image.
							CommonUtils.copyStream(in, out, Math.min(bytes.length, 1024));

							HashMap<DbColumn, Object> values = new HashMap<DbColumn, Object>();
							values.put(pluginIdColumn, pluginId);
							values.put(typeColumn, type);
							values.put(uriColumn, uri);
							values.put(pathColumn, filename);
							values.put(iconSourceUriColumn, sourceUri);
							// The row is inserted only after the file copy returns without an
							// IOException.
							db.insertRow("pluginicon", values);
						}
						catch (IOException e)
						{
							String message = "Error writing plugin icon to file (%s)";
							Logger.error(String.format(message, file), e);
						}
					}
				}
			}
		}

		/**
		 * Rows for the URI are read into a list through PluginQueryCallback. They are merged in
		 * only when some were found, so an empty result leaves the current list untouched.
		 */
		private void restorePlugins(Database db, String uri)
		{
			synchronized (lock)
			{
				String where = sourceUriColumn.getName() + " = ?";
				String[] args = new String[]{uri};
				final ArrayList<Plugin> list = new ArrayList<>();
				db.selectRows("plugin", pluginColumns, where, args, new PluginQueryCallback(this, uri, list));
				String template = "Restored %d plugins from cache for uri: %s";
				Object[] params = new Object[]{list.size(), uri};
				Logger.debug(String.format(template, params));

				if (!list.isEmpty())
				{
					updatePlugins(list);
				}
			}
		}

		/**
		 * Icon files live under filesDir/<txKey>/<uri.hashCode()>. A hash of -12345, for example,
		 * gives a directory named "-12345". The method returns null when the directory neither
		 * exists nor can be created.
		 */
		private File getIconDirectory(String uri)
		{
			File parent = new File(loader.context.getFilesDir(), loader.getTxKey().toString());
			String dirName = String.valueOf(uri.hashCode());
			File dir = new File(parent, dirName);

			if (dir.isDirectory())
			{
				return dir;
			}
			else if (dir.mkdirs())
			{
				return dir;
			}
			else
			{
				Logger.debug("Error creating plugin icon sub directory: " + dir);
				return null;
			}
		}

		/**
		 * Merges the given list into the in-memory list; mergeLists returning true is taken to
		 * mean the list changed. The plugins' onAdded and onRemoved callbacks run on the calling
		 * thread while the lock is held. Afterwards, a copy of the changed list is posted to the
		 * main thread through PluginsChangedTask.
		 */
		private void updatePlugins(List<Plugin> plugins)
		{
			synchronized (lock)
			{
				PluginDiffCallback cb = new PluginDiffCallback();
				List<Plugin> payload = null;
				if (CommonUtils.mergeLists(this.plugins, plugins, cb))
				{
					// The copy is taken inside the lock, so the posted list matches the merged
					// state even if another update follows before the main thread runs the task.
					payload = getPlugins();
				}
				cb.dispatchChanges();

				if (payload != null)
				{
					final List<Plugin> finalPayload = payload;
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new PluginsChangedTask(this, finalPayload));
				}
			}
		}
	}
}
