package se.evrivik.lib.messenger;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import common.event.core.dispatch.Dispatcher;
import se.evrivik.lib.common.ConnectivityMonitor;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.net.AccessedUrlLog;
import java.net.CookieManager;
import java.net.CookieStore;
import se.evrivik.lib.common.net.HttpCache;
import se.evrivik.lib.common.net.LoaderListener;
import se.evrivik.lib.common.net.NetCookieStore;
import se.evrivik.lib.mfr.auth.AuthRegistry;
import se.evrivik.lib.mfr.messages.MsgViewManager;
import se.evrivik.lib.mfr.plugin.Plugin;
import se.evrivik.lib.mfr.plugin.PluginActionHandler;
import se.evrivik.lib.mfr.plugin.PluginFactory;
import se.evrivik.lib.mfr.plugin.PluginLauncher;
import se.evrivik.lib.mfr.registration.RegistrationLoader;
import se.evrivik.lib.mfr.registration.RegistrationRequest;
import se.evrivik.lib.mfr.statistics.StatisticsHelper;
import se.evrivik.lib.mfr.statistics.StatisticsTracker;
import se.evrivik.lib.mfr.transaction.Transaction;
import se.evrivik.lib.mfr.transaction.TransactionHandler;
import se.evrivik.lib.mfr.transaction.TransactionManager;

/**
 * Specifies the application state that is to be persisted between activities
 */

public class MfrApplication extends MultiDexApplication {
    /**
     * This is set in onCreate and is null before it runs.
     */
    private static MfrApplication instance;
    /**
     * This map is filled once, by addExtraParams during onCreate.
     */
    private static final HashMap<String, Object> sharedValues = new HashMap<>();
    private CompanyHeaderConnection webSettings;
    private PluginFactory pluginManager;
    private PluginActionHandler pluginRegistry;
    private Dispatcher<RegistrationRequest> requestQueue;
    private PrefixedPreferences preferences;
    private TransactionManager networkClient;
    private PluginLoader pluginHost;
    private ConnectivityMonitor connectivity;
    private MsgViewManager msgViewManager;
    private StatisticsHelper statisticsLogger;
    private StatisticsTracker statisticsTracker;
    private MfrConfigManager urlConfig;
    private AuthRegistry moduleManager;
    private SideMenuController dataHelper;
    MainActivity activeContext;
    private final HashSet<ContextListener> listeners = new HashSet<>();

    /**
     * Loads the list of previously accessed urls.
     */
    private void loadAccessedUrls() {
        // Each URL is stored as NO_WRAP Base64 of its UTF-8 bytes, joined by commas. The Base64
        // alphabet has no comma, so the separator cannot clash. For example, "ab" is stored as
        // "YWI=". An empty preference yields no entries.
        final String[] values = TextUtils.split(preferences.getString("AccessedWebViewUrls", ""), ",");

        try {
            for (String value : values) {
                AccessedUrlLog.add(new String(Base64.decode(value, Base64.NO_WRAP), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            Logger.error("UTF-8 not supported!?", e);
        }
    }

    /**
     * Persists the list of previously accessed urls.
     */
    private void saveAccessedUrls() {
        // A HashSet drops duplicate URLs and does not keep their order.
        final HashSet<String> accessedUrls = new HashSet<String>();

        try {
            for (String url : AccessedUrlLog.getUrls()) {
                accessedUrls.add(Base64.encodeToString(url.getBytes("UTF-8"),
                        Base64.NO_WRAP));
            }
        } catch (UnsupportedEncodingException e) {
            Logger.error("UTF-8 not supported!?", e);
        }

        // If encoding fails partway, only the URLs encoded so far are saved.
        final String previouslyAccessedUrls = TextUtils.join(",", accessedUrls);
        preferences.putString("AccessedWebViewUrls", previouslyAccessedUrls);
    }

    /**
     * Replaces the default cookie handler with one that uses the CookieStore that is returned by
     * {@link #createCookieStore()}.
     */
    private void installCookieHandler() {
        final CookieStore store = createCookieStore();

        // A null store leaves the platform's default cookie handler in place.
        if (store != null) {
            final CookieHandler defCookieHandler = CookieHandler.getDefault();

            // An existing CookieManager is kept as the default handler. A new one is installed
            // only when the default is something else.
            if (!(defCookieHandler instanceof CookieManager)
                    || !(((CookieManager)defCookieHandler).getCookieStore() instanceof CookieStore)) {
                // The null policy makes CookieManager use its default policy.
                CookieHandler.setDefault(new CookieManager(store, null));
                Logger.info("Installed custom cookie handler.");
            }
        }
    }

    /**
     * Initialize web settings
     */
    private void initSettings() {
         // This must run before initPluginHost, which passes webSettings to the PluginLoader.
         webSettings = createSettings();
    }

    /**
     * Initialize the plugins.
     */
    private void initPlugins() {
        pluginManager = createPluginManager();

        final ArrayList<PluginFactory.InternalPluginResolver> internalResolvers = new ArrayList<>();
        addStartupPlugins(internalResolvers);
        // PfuPluginRegistry is added both here and below, as an internal resolver and as an auth
        // resolver.
        pluginManager.setInternalResolvers(internalResolvers);

        final ArrayList<PluginFactory.AuthPluginResolver> authResolvers = new ArrayList<>();
        addLatePlugins(authResolvers);
        pluginManager.setAuthResolvers(authResolvers);
    }

    /**
     * Gets the current application instance.
     *
     * @return the current application instance.
     */
    public static MfrApplication getInstance() {
        return instance;
    }

    /**
     * Gets The network client object that can be used for sending and receiving messages on the
     * network.
     *
     * @return The network client.
     */
    public TransactionManager getNetworkClient() {
        return this.networkClient;
    }

    /**
     * Unloads the application state
     */
    public void shutdown() {
        // This needs initPluginHost to have run, or networkClient is null.
        this.networkClient.flush();
        flushCache();
        saveAccessedUrls();
    }

    /**
     * Posts a back stack pop when an activity is active.
     */
    public void postRefresh() {
        if (activeContext != null) {
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one. Posting runs the pop after the current work on that thread.
            final Handler backPressed = new Handler();
            backPressed.post(new PopBackStackTask(this));
        }
    }

    /**
     * Constructs the module manager.
     */
    protected void initModuleManager() {
        this.moduleManager = new AuthRegistry(this);
    }

    /**
     * Initialize the HTTP cache.
     */
    protected void initHttpCache() {
        try {
            // The cache limit is 10 * 1024 * 1024 = 10,485,760 bytes. A failure to install only
            // prints the stack trace, and startup goes on.
            HttpCache.install(getApplicationContext(), "http",
                    10 * 1024 * 1024);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Setup the request queue to accept registration posts.
     */
    protected void initRequestQueue() {
        this.requestQueue = new Dispatcher<>(new RegistrationLoader(this));
    }

    /**
     * Initialize the class that handles the plugin actions.
     */
    protected void initPluginRegistry() {
        pluginRegistry = new PluginLauncher();
    }

    /**
     * Initializing the classes for sending usage statistics.
     */
    protected void initStatistics() {
        statisticsTracker = createStatisticsTracker();
        statisticsLogger = createStatisticsLogger();
    }

    /**
     * Initializing the plugin host.
     */
    protected void initPluginHost() {
        // networkClient is set on every call, but the PluginLoader is created and registered only
        // once.
        this.networkClient = TransactionManager.getInstance();

        if (pluginHost == null) {
            pluginHost = new PluginLoader(this, webSettings);
            this.pluginHost.register(networkClient);
            this.pluginHost.getResults().addListener(new ConfigErrorListener(this));
        }
    }

    /**
     * Intialize the web view.
     */
    protected void initWebView() {
        CookieSyncManager.createInstance(this);
        loadAccessedUrls();
        AccessedUrlLog.initialize();

        // WebView debugging is turned on only for debuggable builds.
        // setWebContentsDebuggingEnabled exists from KitKat (API 19) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    /**
     * Flushes the HTTP cache.
     */
    protected void flushCache() {
        HttpCache.flush();
    }

    /**
     * Creates the cookie store.
     *
     * @return A cookie store.
     */
    protected CookieStore createCookieStore() {
        return new NetCookieStore(this, "net_context");
    }

    /** Create the object that fetches the settings.
     * @return The settings object.
     */
    protected CompanyHeaderConnection createSettings() {
        return CompanyHeaderConnection.getInstance(this);
    }

    /**
     * Creates the plugin manager that is responsible for adding the
     * plugins to the plugin host.
     *
     * @return The created plugin manager.
     */
    protected PluginFactory createPluginManager() {
        return new PluginFactory(getApplicationContext());
    }

    /**
     * Initialize the preferences of the application.
     *
     * @return A preferences wrapper.
     */
    protected PrefixedPreferences createPreferences() {
        return new PrefixedPreferences(this);
    }

    /**
     * Gets the statistics helper instance to use for dispatching statistics logging.
     *
     * @return The statistics logger.
     */
    protected StatisticsHelper createStatisticsLogger() {
        return StatisticsHelper.getInstance(this);
    }

    /**
     * Gets the statistics helper instance to use for dispatching session statistics.
     *
     * @return the statistics helper.
     */
    protected StatisticsTracker createStatisticsTracker() {
        return StatisticsTracker.getInstance(this);
    }

    /**
     * Gets the currently active activity.
     *
     * @return the currently active activity.
     */
    public MainActivity getActiveContext() {
        return this.activeContext;
    }

    /**
     * Gets the module manager which maps applications to modules.
     *
     * @return the module manager.
     */
    public AuthRegistry getModuleManager() {
        return this.moduleManager;
    }

    public String getClientId() {
        // urlConfig is set in onCreate. Calling this earlier fails.
        return this.urlConfig.getCompanyName(this);
    }

    public MfrConfigManager getUrlConfig() {
        return this.urlConfig;
    }

    public ConnectivityMonitor getConnectivity() { return this.connectivity; }

    /**
     * Gets the cookie store that is used for storing cookies native plugins.
     *
     * @return The cookie store.
     */
    public CookieStore getCookieStore() {
        final CookieHandler handler = CookieHandler.getDefault();

        if (handler instanceof CookieManager) {
            final CookieManager cookieHandler = (CookieManager)handler;

            // Returns null below when the custom handler was never installed.
            if (cookieHandler.getCookieStore() instanceof CookieStore) {
                return cookieHandler.getCookieStore();
            }
        }

        Logger.warn("Custom cookie handler was not installed.");
        return null;
    }

    /**
     * Builds the plugin URL based on the server host and the client id. Subclasses
     * should override this in order to customize the URL.
     *
     * @return the plugin URL to load.
     */
    protected String buildPluginUrl() {
        // R.string.mfr_plugin_url_fmt is filled with the server host first, then the client id.
        return getString(R.string.mfr_plugin_url_fmt, getServerHost(),
                getClientId());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MfrApplication.instance = this;

        try {
            // If connectivity was already set up, the field stays null and getConnectivity returns
            // null.
            this.connectivity = ConnectivityMonitor.init(this);
        } catch (ConnectivityMonitor.ConnectivityAlreadySetupException e) {
            Logger.warn("Connectivity already setup.", e);
        }

        // Preferences must exist first, because createUrlConfig passes this.preferences to the
        // config manager.
        this.preferences = createPreferences();
        this.urlConfig = createUrlConfig();

        initHttpCache();
        installCookieHandler();
        initSettings();
        initPluginRegistry();
        initPlugins();
        initModuleManager();
        initRequestQueue();
        initStatistics();

        // Both checks return false here, so msgViewManager stays null unless a subclass overrides
        // one of them. getMsgViewManager may then return null.
        if (isTestMode() || isStrictMode()) {
            this.msgViewManager = createMsgViewManager(this);
        }

        addExtraParams(sharedValues);
        // initWebView reads the accessed URLs from the preferences set above.
        initWebView();
        initPluginHost();
    }

    /**
     * Gets the plugin host instance.
     *
     * @return the plugin host.
     */
    public PluginLoader getPluginHost() {
        return this.pluginHost;
    }

    /**
     * Gets the session manager.
     *
     * @return the session manager.
     */
    public MsgViewManager getMsgViewManager() {
        return this.msgViewManager;
    }

    /** Gets the web settings.
     * @return the web settings.
     */
    public CompanyHeaderConnection getWebSettings() {
        return webSettings;
    }

    /**
     * Lists the packaged library names from the LIBRARIES field of the app's BuildConfig.
     *
     * @return The library names, or null if they could not be read.
     */
    public String[] getLibraries() {
        // BuildConfig is looked up in the package of the runtime class, which for a subclass is
        // the subclass's own package.
        Class<?> cfgClass = loadBuildConfig(getClass().getPackage().getName());

        // If BuildConfig was not found, cfgClass is null. The resulting NullPointerException falls
        // to the last catch, and the method returns null.
        try {
            final Field permissionsField = cfgClass.getField("LIBRARIES");
            return  (String[])permissionsField.get(null);
        } catch (NoSuchFieldException e) {
            Logger.error("No LIBRARIES field found in BuildConfig.", e);
        } catch (IllegalAccessException e) {
            Logger.error("LIBRARIES field type is wrong.", e);
        } catch (Exception e) {
            Logger.error("Error checking packaged libraries.", e);
        }
        return null;
    }

    /**
     * Gets the plugin manager instance.
     *
     * @return the plugin manager.
     */
    public PluginFactory getPluginManager() {
        return pluginManager;
    }

    /**
     * Gets the plugin registry
     *
     * @return the registry of plugins
     */
    public PluginActionHandler getPluginRegistry() {
        return pluginRegistry;
    }

    /**
     * Gets the activity request queue.
     *
     * @return the request queue.
     */
    public Dispatcher<RegistrationRequest> getRequestQueue() {
        return requestQueue;
    }

    /**
     * Gets the strict mode status.
     *
     * @return true if this session is configured for strict mode.
     */
    public boolean isStrictMode() {
        return false;
    }

    /**
     * Gets the preferences wrapper.
     *
     * @return the preferences wrapper.
     */
    public PrefixedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Gets the server base URL.
     *
     * @return The  server host.
     */
    public String getServerHost() {
        return this.urlConfig.getServerBaseUrl(this);
    }

    /**
     * Gets the configured statistics logger.
     *
     * @return the statistics logger.
     */
    public StatisticsHelper getStatisticsLogger() {
        return statisticsLogger;
    }

    /**
     * Gets the configured statistics helper instance for tracking the browsing events.
     *
     * @return the statistics tracker.
     */
    public StatisticsTracker getStatisticsTracker() {
        return statisticsTracker;
    }

    /**
     * Checks if analytics tracking is enabled.
     *
     * @return true if the analytics integration is enabled, false otherwise.
     */
    public boolean isTrackingEnabled() {
        return true;
    }

    /**
     * Checks if test mode is enabled.
     *
     * @return true if test mode is enabled, false otherwise.
     */
    public boolean isTestMode() {
        return false;
    }

    /**
     * Checks if HTTP caching is enabled.
     *
     * @return true if HTTP caching is enabled, false otherwise.
     */
    public boolean isCacheEnabled() {
        return true;
    }

    /**
     * Checks if the data helper is enabled.
     *
     * @return true if the data helper is enabled, false otherwise.
     */
    public boolean isDataHelperEnabled() {
        return false;
    }

    /**
     * Registers the active context for native method calls.
     *
     * @param context
     *            initiating context for native method calls.
     */
    public void setActiveContext(MainActivity context) {
        // A null context is also passed to the listeners.
        this.activeContext = context;

        synchronized (this.listeners) {
            final Iterator<ContextListener> it = this.listeners.iterator();

            // Removing through the iterator lets listeners be dropped while iterating without a
            // ConcurrentModificationException. The lock matches addContextListener.
            while (it.hasNext()) {
                final ContextListener listener = it.next();

                // A listener that returns false is dropped and never asked again.
                if (!listener.accept(context)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Adds the resolvers for the plugins that are distributed with the
     * runtime.
     *
     * @param resolvers  List that the resolvers are added to.
     */
    protected void addStartupPlugins(final List<PluginFactory.InternalPluginResolver> resolvers) {
        resolvers.add(new PluginFactory.DefaultInternalPluginResolver());
        resolvers.add(se.evrivik.lib.esmaker.EsMakerPluginProvider.getInstance());
        resolvers.add(se.evrivik.lib.mobizoft.MobizoftPluginFactory.getInstance());
        resolvers.add(se.evrivik.lib.spot.SpotPluginProvider.getInstance());
        resolvers.add(se.evrivik.lib.cgi.pfu.PfuPluginRegistry.getInstance());
    }

    /**
     * Adds default resolver for the bundled authentication modules.
     * @param resolvers The list of resolvers to amend with any new module added
     */
    protected void addLatePlugins(final List<PluginFactory.AuthPluginResolver> resolvers) {
        resolvers.add(new PluginFactory.DefaultAuthPluginResolver());
        resolvers.add(se.evrivik.lib.cgi.pfu.PfuPluginRegistry.getInstance());
    }

    /**
     * Creates the url config manager.
     *
     * @return An url config manager instance.
     */
    protected MfrConfigManager createUrlConfig() {
        return new MfrConfigManager(this.preferences);
    }

    /**
     * Gets the plugin instance with the provided name.
     *
     * @param id
     * Id of the plugin.
     * @return The plugin instance, or null if not found.
     */
    public Plugin getPluginById(String id) {
        // pluginHost exists only after onCreate has run initPluginHost.
        return this.pluginHost.getPluginById(id);
    }

    /**
     * Finds the plugin that handles the provided URI.
     *
     * @param uri
     * An URI.
     * @return the plugin that handles the URI, or null if no plugin can be found for the URI or if
     * the plugin for the URI is not yet loaded.
     */
    public Plugin getPluginByUri(Uri uri) {
        return pluginHost.findPluginByUri(uri);
    }

    /**
     * Finds a plugin of a specific type.
     *
     * @param plugClass
     * The class that specifies the plugin type.
     * @return The plugin if the type has been loaded, or null if no plugin of the provided type can
     * be found.
     */
    public <T extends Plugin> T getPluginByClass(Class<T> plugClass) {
        return this.pluginHost.findPlugin(plugClass);
    }

    /**
     * Registers additional config listeners.
     *
     * @param listener
     * The listener to add.
     */
    public void addConfigListener(
            Dispatcher.Listener<MfrConfigManager.ConfigChange> listener) {
        this.urlConfig.getListeners().addListener(listener);
    }

    /**
     * Removes a configuration change listener.
     *
     * @param listener
     * The listener to remove.
     */
    public void removeConfigListener(
            Dispatcher.Listener<MfrConfigManager.ConfigChange> listener) {
        this.urlConfig.getListeners().removeListener(listener);
    }

    /**
     * Unregisters an activity that is being destroyed: it no longer gets config changes, and it stops being the
     * active context if it is.
     *
     * @param context
     * The destroyed activity.
     */
    public void clearActiveContext(MainActivity context) {
        // The activity is also unregistered as a config listener.
        removeConfigListener(context);

        // Only the same instance is cleared. A newer activity that was already set as active stays
        // active.
        if (this.activeContext == context) {
            this.activeContext = null;
        }
    }

    /**
     * Changes a configuration value.
     *
     * @param key
     * The key of the configuration value to change.
     * @param value
     * The new value to assign to the key.
     */
    public void setConfigValue(String key, String value) {
        this.urlConfig.applyConfig(this, key, value);
    }

    /**
     * Gets the APK's build configuration.
     *
     * @param packageName
     * The package containing the build config class.
     * @return the build configuration class, or null if not found.
     */
    private Class loadBuildConfig(final String packageName) {
        try {
            // The class name is the given package name followed by ".BuildConfig".
            return Class.forName(packageName + ".BuildConfig");
        } catch (ClassNotFoundException e) {
            Logger.error("BuildConfig not found.", e);
        }
        return null;
    }

    /**
     * Checks if this is a development build.
     *
     * @return true if this is a development build and false otherwise.
     */
    public boolean isDevBuild() {
        return false;
    }

    /**
     * Gets the data helper if enabled.
     *
     * @param context The context to create the data helper with.
     * @return The data helper defined, Null shows that the data helper is not enabled,
     */
    public SideMenuController getDataHelper(final Context context) {
        // The helper is created once, with the first context passed in. When the helper is
        // disabled, this always returns null.
        if (dataHelper == null && isDataHelperEnabled()) {
            dataHelper = createDataHelper(context, this);
        }

        return dataHelper;
    }

    /**
     * Surrogate for the data helper create method to allow overriding.
     * @param activity The windows active at the time of the call
     * @param app Reference to the app class
     * @return The data helper defined
     */
    protected SideMenuController createDataHelper(final Context activity,
                                                  final MfrApplication app) {
        return new SideMenuController(activity, app);
    }

    /**
     * Creates the message view manager. Subclasses can
     * override this method in order to use a different view manager than the
     * {@link MsgViewManager}.
     *
     * @param application
     * The application instance.
     * @return A new view manager instance.
     */
    protected MsgViewManager createMsgViewManager(MfrApplication application) {
        return new MsgViewManager(application);
    }

    /**
     * Fetches the configuration that specifies the plugins that the application
     * wil use.
     *
     * @param serverOnly
     * true to fetch from the server without using the cache.
     * @param callback
     * LoaderListener to send results to.
     */
    public void fetchPluginConfig(boolean serverOnly,
                                              final LoaderListener<Plugin> callback) {
        final PluginResultCallback resultCallback = new PluginResultCallback(
                this, serverOnly, callback);

        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("mfr.loadplugin.uri", buildPluginUrl());

        // The single callback list holds only the result callback.
        final List<TransactionHandler> callbacks = Arrays
                .asList(resultCallback);
        // With serverOnly, the cache is bypassed (TX_NO_CACHE). Otherwise a cached config may be
        // used before the server is asked.
        final Transaction request = new Transaction(pluginHost.getPluginsLoadKey(), params, callbacks,
                serverOnly ? Transaction.CachePolicy.TX_NO_CACHE
                        : Transaction.CachePolicy.TX_CACHE_OR_SERVER);
        this.networkClient.enqueue(request);
    }

    /**
     * Adds a context listener. The listener is removed on the next context
     * change for which {@link ContextListener#accept(MainActivity)} returns false.
     *
     * @param listener
     * The listener to add.
     */
    public void addContextListener(final ContextListener listener) {
        // The set holds each listener once, so adding the same listener twice has no further
        // effect.
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    /**
     * Hook for subclasses to add extra app variable/value pairs to the shared map.
     *
     * @param params
     * Map to add variables on to
     */
    protected void addExtraParams(final Map<String, Object> params) {
    }

    /**
     * Interface definition for a callback to be invoked on context changes.
     */
    public interface ContextListener {

        /**
         * Gets called to check if this listener should be removed.
         *
         * @param context
         * The new activity context.
         * @return true if the listener should be kept, false otherwise.
         */
        boolean accept(MainActivity context);
    }
}
