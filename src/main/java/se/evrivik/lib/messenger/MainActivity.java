/*
 * Hosts the plugin UI in two containers, a header container and a plugin container, whose
 * fragments change through the back stack. The first screen comes from the default plugin,
 * followed by a deep link or the start screen. onBackStackChanged keeps activePluginIds lined up
 * with back stack entries index for index, and popUnauthorizedFragments and the statistics and
 * network cleanup rely on that alignment. Listeners started in onResume are stopped in onPause.
 * onSaveInstanceState and onRestoreInstanceState carry the opened, handled and plugin-id state
 * across recreation. A config change tears everything down and reloads the home plugin.
 */
package se.evrivik.lib.messenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.common.ConnectivityMonitor;
import se.evrivik.lib.common.RequestCodeRegistry;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.task.Task;
import se.evrivik.lib.common.task.TaskManager;
import se.evrivik.lib.mfr.auth.AuthRegistry;
import se.evrivik.lib.mfr.plugin.Plugin;
import se.evrivik.lib.mfr.statistics.StatisticsHelper;
import se.evrivik.lib.mfr.statistics.StatisticsTracker;
import se.evrivik.lib.mfr.statistics.StatsEvents;
import se.evrivik.lib.mfr.transaction.Guid;

/**
 * Listens for config and back stack changes from onCreate, and for connectivity changes between
 * onResume and onPause.
 */
public class MainActivity extends AppCompatActivity
  implements common.event.core.dispatch.Dispatcher.Listener<MfrConfigManager.ConfigChange>, FragmentManager.OnBackStackChangedListener, ConnectivityMonitor.ConnectivityListener
{
  /**
   * When false, the debug logging in popUnauthorizedFragments is skipped.
   */
  private final static boolean DEBUG = false;
  /**
   * Taken from the shared registry under a fixed key; onActivityResult intercepts results with
   * this code instead of passing them to super.
   */
  static final int securityProviderRequestCode
        = RequestCodeRegistry.getRequestCode("se.evrivik.lib.mfr.Main.SecurityProviderInstall");

  /**
   * Process-wide cache for isPushEnabled; once pushChecked is set, later calls return pushEnabled
   * without scanning again.
   */
  private static boolean pushEnabled;
  private static boolean pushChecked;
  /**
   * Back handlers in priority order; addListener puts the newest at index 0, and onBackPressed
   * asks them front to back.
   */
  private final List<BackButtonHandler> listeners = new ArrayList<>();
  /**
   * Header plugin id for each back stack entry, index for index; an entry is null when the header
   * had no plugin id argument.
   */
  private final ArrayList<String> activePluginIds = new ArrayList<>();

  protected SideMenuController pluginPresenter;
  protected MfrApplication app;
  protected TaskHelper navigationHelper;

  protected RetainedPermissionFragment sessionHelper;
  TextView emptyLabel;
  private NavigationListener headerFragment;
  private int maxBackButtonHandlers = 1;
  /**
   * True once the home plugin was launched; while it is false, showInitialView retries opening
   * home and isHeaderReady reports true.
   */
  private boolean initialViewOpened;
  /**
   * Set when handleDeepLink has processed the current intent, and cleared by onNewIntent so each
   * new intent is handled once.
   */
  private boolean intentHandled;
  /**
   * True only for a start without saved state; handleLaunchIntent clears it after reporting the
   * first start.
   */
  private boolean firstLaunch;
  /**
   * Set when the security provider flow returns a result; onPostResume then retries the install
   * once.
   */
  private boolean securityProviderResult;
  private View offlineIndicator;

  /**
   * Reports the start type only when the statistics helper's start call returns true. A first
   * start is classified from the launch intent, and any later reported call counts as a resume.
   * firstLaunch is cleared only on this reporting path, so if start returns false the first start
   * is still pending on the next resume.
   */
  private void handleLaunchIntent()
  {
    StatisticsHelper statisticsManager = getStatisticsManager();
    if(statisticsManager.start(firstLaunch))
    {
      if(firstLaunch)
      {
        firstLaunch = false;

        Intent intent = getIntent();

        if(intent != null)
        {
          // An intent with data is a notification start when it carries a sourceType extra,
          // otherwise a URI start. Without data, ACTION_MAIN is a normal start and any other
          // action is unknown.
          if(intent.getData() != null)
          {
            if(intent.hasExtra("sourceType"))
              StatsEvents.startAppNotification(
                  PushUtils.IntentExtras.sourceType(intent.getExtras()),
                  PushUtils.IntentExtras.sourceId(intent.getExtras()));
            else
              StatsEvents.startAppUri(intent.getData());
          }
          else if(Intent.ACTION_MAIN.equals(intent.getAction()))
            StatsEvents.startAppNormal();
          else
            StatsEvents.startAppUnknown();
        }
      }
      else
        StatsEvents.startAppResume();
    }
  }

  /**
   * Returns true before the initial view is opened. After that it returns true only when the
   * header container holds a HomeScreenHeaderFragment, so any other header or an empty container
   * gives false.
   */
  final boolean isHeaderReady()
  {
    if(!initialViewOpened)
      return true;

    Fragment headerFragment = getSupportFragmentManager().findFragmentById(R.id.header_container);

    return headerFragment instanceof HomeScreenHeaderFragment;
  }

  final void showSecurityProviderError()
  {
    new SecurityProviderErrorDialog().show(getSupportFragmentManager(),
        "se.evrivik.lib.mfr.Main.SecurityProviderInstallErrorDialog");
  }

  /**
   * Installs or updates the Play services security provider asynchronously;
   * SecurityInstallCallback receives the outcome.
   */
  private void installSecurityProvider()
  {
    com.google.android.gms.security.ProviderInstaller.installIfNeededAsync(this, new SecurityInstallCallback(this));
  }

  /**
   * Uses the current plugin fragment's getDefaultResultCode value as the requested screen
   * orientation; it does nothing if the plugin container holds no PluginFragment.
   */
  private void applyPluginOrientation()
  {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.plugin_container);

    if(fragment instanceof PluginFragment)
    {
      PluginFragment pluginFragment = (PluginFragment)fragment;
      setRequestedOrientation(pluginFragment.getDefaultResultCode());

      Logger.info("Set requested orientation: "+pluginFragment.getDefaultResultCode()+", for "
          + "current plugin fragment: "+pluginFragment);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {

    // The security provider result is only recorded here; the retry waits for onPostResume,
    // because results are delivered before the activity resumes.
    if(requestCode == securityProviderRequestCode)
      securityProviderResult = true;
    else
      super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    // An open side menu takes the back press and is closed. Otherwise handlers are asked in order,
    // and the first one returning true stops the rest; only if none does so does the default back
    // behaviour run.
    if(pluginPresenter != null && pluginPresenter.isMenuVisible())
    {
      pluginPresenter.toggleMenu();
    }
    else
    {
      for(BackButtonHandler listener : listeners)
      {
        if(listener.onBackPressed())
          return;
      }

      super.onBackPressed();
    }
  }

  @Override
  public void onBackStackChanged()
  {
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment header = fragmentManager.findFragmentById(R.id.header_container);
    fragmentManager.findFragmentById(R.id.plugin_container);

    // The header is cached only when it is a NavigationListener; otherwise the previous reference
    // stays.
    if(header instanceof NavigationListener)
      headerFragment = (NavigationListener)header;

    int stackSize = fragmentManager.getBackStackEntryCount();

    String activePluginId = header != null && header.getArguments() != null
        ? header.getArguments().getString("se.evrivik.lib.mfr.PluginId") : null;

    // The stack grew, so the current header's plugin id is recorded for the new top entry and
    // index i keeps matching back stack entry i.
    if(stackSize > activePluginIds.size())
    {
      activePluginIds.add(activePluginId);
    }
    else if(stackSize == activePluginIds.size())
    {
      // The same size means the top entry was replaced, so the last id is updated if it differs.
      // With an empty list the index is -1 and nothing changes.
      int lastPluginIdIndex = activePluginIds.size() - 1;
      if(lastPluginIdIndex != -1 && !TextUtils.equals(activePluginId,
          activePluginIds.get(lastPluginIdIndex)))
      {
        activePluginIds.set(lastPluginIdIndex, activePluginId);
      }
    }
    else
    {
      // The stack shrank, so ids are removed from the end down to the new size; for ids [a, b, c]
      // and a new size of 1, c and then b go. A removed id still present lower in the list keeps
      // its stopwatch and requests. Otherwise its stopwatch is dropped and any network requests
      // under the plugin's Guid are cancelled.
      for(int index = activePluginIds.size() - 1; index >= stackSize; index--)
      {
        String removedPluginId = activePluginIds.remove(index);
        if(removedPluginId != null && !activePluginIds.contains(removedPluginId))
        {
          getStatisticsManager().removeStopWatch(removedPluginId);

          Plugin plugin = app.getPluginById(removedPluginId);

          if(plugin != null)
          {
            Guid guid = plugin.getGuid();

            if(guid != null)
              app.getNetworkClient().cancelAll(guid);
          }
        }
      }
    }

    // Orientation follows whichever plugin fragment is now on top.
    applyPluginOrientation();

    if(StatisticsTracker.DEBUG)
      Logger.debug("Statistics: active plugins: "+activePluginIds);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The app reference is set and request codes are restored before super.onCreate, which
    // recreates saved fragments.
    app = (MfrApplication)getApplication();
    RequestCodeRegistry.restoreState(savedInstanceState);
    super.onCreate(savedInstanceState);

    // Only a start without saved state counts as a first launch; recreation passes saved state.
    firstLaunch = savedInstanceState == null;

    setContentView(R.layout.main);
    app.addConfigListener(this);
    getSupportFragmentManager().addOnBackStackChangedListener(this);

    pluginPresenter = app.getDataHelper(this);
    emptyLabel = (TextView)findViewById(R.id.empty_label);
    findOfflineIndicator();
    initPluginSupport();

    // Status bar styling runs only from API 23, where the light status bar flag exists, and only
    // when the app's isTrackingEnabled returns true.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && app.isTrackingEnabled())
    {
      Window window = getWindow();
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

      int statusBarColor = androidx.core.content.ContextCompat.getColor(this, R.color.mfr_status_bar_bg);

      window.setStatusBarColor(statusBarColor);

      View decorView = window.getDecorView();

      // Dark status bar icons on light backgrounds
      if(androidx.core.graphics.ColorUtils.calculateLuminance(statusBarColor) < 0.5d)
      {
        // For example, pure black has luminance 0, so the light flag is cleared and the icons stay
        // light; white has luminance 1 and sets the flag.
        decorView.setSystemUiVisibility(
            decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      }
      else
      {
        decorView.setSystemUiVisibility(
            decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      }
    }

    // Attempted on every creation of the activity.
    installSecurityProvider();

    // The active context set here is cleared again in onDestroy.
    app.setActiveContext(this);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    app.clearActiveContext(this);
    getSupportFragmentManager().removeOnBackStackChangedListener(this);
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);

    // The new intent replaces getIntent and is marked unhandled, so the next handleDeepLink call
    // processes it.
    setIntent(intent);
    intentHandled = false;
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Undoes the connectivity and menu registrations made in onResume, and persists statistics
    // state on every pause.
    ConnectivityMonitor connectivity = app.getConnectivity();
    if(connectivity != null)
    {
      connectivity.removeListener(this);
      connectivity.stop();
    }

    if(pluginPresenter != null)
      pluginPresenter.unregisterListener();

    StatisticsHelper statisticsManager = getStatisticsManager();
    statisticsManager.persistState();
  }

  @Override
  protected void onPostResume()
  {
    super.onPostResume();

    // Retries the security provider install once after a result arrived, then clears the flag so
    // later resumes do not retry.
    if(securityProviderResult)
      installSecurityProvider();

    securityProviderResult = false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);

    // Keys mirror onSaveInstanceState; a missing boolean defaults to false and the handler count
    // to 1.
    initialViewOpened = savedInstanceState.getBoolean("se.evrivik.lib.mfr.Main.initialViewOpened", false);
    intentHandled = savedInstanceState.getBoolean("se.evrivik.lib.mfr.Main.intentOpened", false);
    // Restores the id list so it lines up again with the restored back stack.
    activePluginIds.addAll(savedInstanceState.getStringArrayList("se.evrivik.lib.mfr.Main.activePluginIds"));
    maxBackButtonHandlers =
        savedInstanceState.getInt("se.evrivik.lib.mfr.Main.maxReportedBackButtonHandlers", 1);

    if(pluginPresenter != null)
      pluginPresenter.restoreMenuState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    ConnectivityMonitor connectivity = app.getConnectivity();
    if(connectivity != null)
    {
      connectivity.addListener(this, true);
      connectivity.start();
    }

    if(pluginPresenter != null)
      pluginPresenter.registerListener();

    // Captured before handleLaunchIntent, which may clear firstLaunch. On a fresh start the URL
    // config is synced, and when syncConfig returns false a config fetch task is scheduled. On any
    // later resume the plugin config is fetched with the current online state.
    boolean initApp = !firstLaunch;
    handleLaunchIntent();

    if(initApp)
    {
      boolean online = ConnectivityMonitor.getInstance().isOnline();

      app.fetchPluginConfig(online, new InitialViewPluginListCallback(this));
    }
    else if(!app.getUrlConfig().syncConfig(this))
    {
      registerConfigListener();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putBoolean("se.evrivik.lib.mfr.Main.initialViewOpened", initialViewOpened);
    outState.putBoolean("se.evrivik.lib.mfr.Main.intentOpened", intentHandled);

    outState.putStringArrayList("se.evrivik.lib.mfr.Main.activePluginIds", activePluginIds);
    outState.putInt("se.evrivik.lib.mfr.Main.maxReportedBackButtonHandlers", maxBackButtonHandlers);

    if(pluginPresenter != null)
      pluginPresenter.saveMenuState(outState);

    // Request codes are saved here and restored at the top of onCreate.
    RequestCodeRegistry.saveState(outState);
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    app.shutdown();
  }

  public NavigationListener getHeaderFragment()
  {
    return headerFragment;
  }

  /**
   * Created from the fragment manager on first use and cached after that.
   */
  public RetainedPermissionFragment getSessionHelper()
  {
    if(sessionHelper == null)
      sessionHelper = RetainedPermissionFragment.getOrCreate(getSupportFragmentManager());

    return sessionHelper;
  }

  public StatisticsHelper getStatisticsManager()
  {
    return app.getStatisticsLogger();
  }

  /**
   * Obtained from the fragment manager on the first call and reused after that.
   */
  public TaskHelper getNavigationHelper()
  {
    if(navigationHelper == null)
    {
      FragmentManager fragmentManager = getSupportFragmentManager();
      navigationHelper = TaskHelper.obtain(fragmentManager);
    }

    return navigationHelper;
  }

  /**
   * Once the home plugin is open, only a pending deep link is processed. Until then each call
   * tries to open home again and records whether it succeeded.
   */
  protected void showInitialView()
  {
    if(initialViewOpened)
      handleDeepLink(getIntent());
    else
      initialViewOpened = openHomeOrIntent();
  }

  protected boolean openHomeScreen()
  {
    // Launches the default plugin with empty arguments; it returns false and launches nothing when
    // the plugin host has no default plugin.
    Plugin defaultPlugin = app.getPluginHost().getDefaultPlugin();
    boolean opened = false;

    if(defaultPlugin != null)
    {
      StatsEvents.startPlugin(defaultPlugin.getId(), "home_screen");

      app.getPluginRegistry().launch(defaultPlugin, new Bundle());
      applyPluginOrientation();
      opened = true;
    }

    return opened;
  }

  /**
   * After the home plugin opens, a deep link from the intent takes priority, and only when none
   * opens is the active plugin started as the start screen. Without a default plugin nothing
   * opens, the empty label stays visible and false is returned.
   */
  protected boolean openHomeOrIntent()
  {
    boolean opened = openHomeScreen();

    if(opened)
    {
      if(!handleDeepLink(getIntent()))
        openStartScreen();

      emptyLabel.setVisibility(View.INVISIBLE);
      opened = true;
    }

    return opened;
  }

  /**
   * Launches the host's active plugin, if there is one; the result tells whether anything was
   * launched.
   */
  protected boolean openStartScreen()
  {
    Plugin activePlugin = app.getPluginHost().getActivePlugin();
    boolean opened = false;

    if(activePlugin != null)
    {
      StatsEvents.startPlugin(activePlugin.getId(), "start_screen");

      app.getPluginRegistry().launch(activePlugin, new Bundle());
      opened = true;
    }

    return opened;
  }

  protected void initPluginSupport()
  {
    PushUtils.register(this);
  }

  protected void findOfflineIndicator()
  {
    offlineIndicator = (TextView)findViewById(R.id.offline_indicator);
  }

  /**
   * Schedules a FeedSyncController task whose completion goes to RegistrationCallback.
   */
  protected void registerConfigListener()
  {
    TaskManager tasks = TaskManager.getInstance();
    Task fetchTask = new FeedSyncController(getApplicationContext());

    fetchTask.setListener(new RegistrationCallback(this));
    tasks.schedule(fetchTask);
  }

  public void removeListener(BackButtonHandler listener)
  {
    listeners.remove(listener);
  }

  /**
   * Processes an intent at most once per intentHandled reset, and returns true only if it launched
   * a plugin or started an activity. An intent relaunched from recents is marked handled but
   * ignored, so an old link is not replayed.
   */
  protected boolean handleDeepLink(Intent intent)
  {
    boolean opened = false;

    if(!intentHandled)
    {
      intentHandled = true;

      if(!((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0))
      {
        Uri uri = intent.getData();

        if(uri != null)
        {
          // A URI that matches a plugin launches that plugin, with the URI's parameters copied
          // into its arguments.
          Plugin plugin = app.getPluginHost().findPluginByUri(uri);

          if(plugin != null)
          {
            if(intent.hasExtra("sourceType"))
            {
              StatsEvents.startPluginNotification(plugin.getId(),
                  PushUtils.IntentExtras.sourceType(intent.getExtras()),
                  PushUtils.IntentExtras.sourceId(intent.getExtras()));
            }
            else
            {
              StatsEvents.startPluginUri(plugin.getId(), "uri", uri);
            }

            Bundle args = new Bundle();
            PluginLoader.copyUriParams(uri, args);

            app.getPluginRegistry().launch(plugin, args);
            opened = true;
          }
        }

        if(!opened)
        {
          // If no plugin matched, a nested intent passed as an extra is forwarded, but only when
          // it resolves to an exported activity. The URI grant flags are cleared first, so the
          // forwarded intent passes on no URI access.
          Intent extraIntent = intent.getParcelableExtra("se.evrivik.lib.mfr.Main.ExtraPluginIntent");

          if(extraIntent != null && resolvesToExportedActivity(extraIntent))
          {
            extraIntent.setFlags(extraIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            startActivity(extraIntent);
            opened = true;
          }
        }
      }
    }

    return opened;
  }

  /**
   * Resolves with no flags; returns false when no activity matches or the matching activity is not
   * exported.
   */
  private boolean resolvesToExportedActivity(Intent intent)
  {
    ActivityInfo info = intent.resolveActivityInfo(getPackageManager(), 0);

    return info != null && info.exported;
  }

  /**
   * Removing first keeps each handler in the list only once; re-adding at index 0 moves it to the
   * front, so the latest registration is asked first on back.
   */
  public void addListener(BackButtonHandler listener)
  {
    listeners.remove(listener);
    listeners.add(0, listener);
  }

  /**
   * Drops the cached header reference only when the removed fragment is that header.
   */
  public void onPluginFragmentRemoved(Fragment fragment)
  {
    boolean wasNavListener = fragment == headerFragment;

    if(wasNavListener)
      headerFragment = null;
  }

  /**
   * Links the header and plugin fragments when the second of them attaches. A new
   * NavigationListener header is handed to an added plugin fragment, and a new
   * NavigationCallbackSetter plugin fragment gets an added header. If the counterpart is missing
   * or not yet added, no link is made.
   */
  @Override
  public void onAttachFragment(Fragment fragment)
  {
    if(fragment instanceof NavigationListener)
    {
      headerFragment = (NavigationListener)fragment;
      Fragment pluginFragment = getSupportFragmentManager().findFragmentById(R.id.plugin_container);

      if(pluginFragment instanceof NavigationCallbackSetter)
      {
        if(pluginFragment.isAdded())
        {
          NavigationCallbackSetter callbackSetter = (NavigationCallbackSetter)pluginFragment;
          callbackSetter.setNavigationListener(headerFragment);
        }
      }
    }
    else if(fragment instanceof NavigationCallbackSetter)
    {
      Fragment headerFragment = getSupportFragmentManager().findFragmentById(R.id.header_container);

      if(headerFragment instanceof NavigationListener)
      {
        if(headerFragment.isAdded())
        {
          this.headerFragment = (NavigationListener)headerFragment;

          NavigationCallbackSetter callbackSetter = (NavigationCallbackSetter)fragment;
          callbackSetter.setNavigationListener(this.headerFragment);
        }
      }
    }
  }

  /**
   * Pops the back stack from the first plugin that is missing from the host or blocked by
   * authentication, together with everything above it, relying on activePluginIds lining up with
   * back stack entries. For ids [home, mail, news] with mail blocked, index 1 is found and entries
   * 1 and 2 are popped, leaving home. A null manager means the activity's own.
   */
  public void popUnauthorizedFragments(FragmentManager fragmentManager)
  {
    if(DEBUG)
      Logger.debug("Pop unauthorized fragments from back stack, active plugins: "+activePluginIds);

    if(fragmentManager == null)
      fragmentManager = getSupportFragmentManager();

    // Index of the first plugin that is missing or blocked by authentication
    int unauthorizedIndex = -1;

    for(int index = 0; index < activePluginIds.size(); index++)
    {
      String activePluginId = activePluginIds.get(index);
      Plugin plugin = app.getPluginHost().getPluginById(activePluginId);

      if(plugin == null || !AuthRegistry.hasNoBlockingAuth(plugin))
      {
        unauthorizedIndex = index;
        break;
      }
    }

    if(unauthorizedIndex > -1)
    {
      String debugPluginId = null;
      Plugin debugPlugin = null;

      if(DEBUG)
      {
        debugPluginId = activePluginIds.get(unauthorizedIndex);
        debugPlugin = app.getPluginHost().getPluginById(debugPluginId);
      }

      // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the entry at that index is popped along with every
      // entry above it.
      boolean popped = fragmentManager.popBackStackImmediate(fragmentManager.getBackStackEntryAt(unauthorizedIndex).getId(), 1);

      if(popped)
      {
        if(DEBUG)
          Logger.debug("Popped back stack entry for plugin ["+ debugPluginId+"]: " + debugPlugin
              +", active plugins: "+activePluginIds);
      }
      else
      {
        if(DEBUG)
        {
          Logger.debug("Failed to pop unauthorized fragment for plugin ["+ debugPluginId
              +"]: "+ debugPlugin);
        }
      }
    }

  }

  /**
   * Scans the services declared for this package and returns true when any of them is PushUtils or
   * a subclass of it. The result is cached statically. pushChecked is set only after the package
   * lookup succeeds, so a NameNotFoundException leads to a new scan on the next call. A service
   * class that cannot be loaded is logged and skipped.
   */
  public static boolean isPushEnabled(Context context)
  {
    if(!pushChecked)
    {
      PackageManager packageManager = context.getApplicationContext().getPackageManager();

      try
      {
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
            PackageManager.GET_SERVICES);

        if(packageInfo != null && packageInfo.services != null)
        {
          for(ServiceInfo service : packageInfo.services)
          {
            try
            {
              if(PushUtils.class.isAssignableFrom(Class.forName(service.name)))
              {
                Logger.debug("Push is enabled via service: " + service.name);
                pushEnabled = true;
                break;
              }
            }
            catch(ClassNotFoundException error)
            {
              Logger.error("Error looking up Class of declared service: " + service.name, error);
            }
          }
        }

        pushChecked = true;
      }
      catch(PackageManager.NameNotFoundException error)
      {
        Logger.error("Error listing declared services!", error);
      }
    }

    return pushEnabled;
  }

  /**
   * Shows a toast unless both the previous and the new build are Release. It then removes the back
   * stack and both container fragments, deletes unreported statistics and reloads settings.
   * Finally it fetches the plugin config with online forced to true so that home opens again.
   */
  @Override
  public boolean onEvent(MfrConfigManager.ConfigChange configChange)
  {
    if(!(configChange.getPreviousBuildType() == MfrConfigManager.BuildType.Release
        && configChange.getBuildType() == MfrConfigManager.BuildType.Release))
    {
      Toast.makeText(getApplicationContext(),
          getString(R.string.mfr_config_changed_message, configChange.getServerBaseUrl(),
              configChange.getCompanyName()), Toast.LENGTH_LONG).show();
    }

    initialViewOpened = false;

    FragmentManager fragmentManager = getSupportFragmentManager();

    popEntireBackStack(fragmentManager);

    Fragment header = fragmentManager.findFragmentById(R.id.header_container);

    if(header != null)
    {
      Fragment plugin = fragmentManager.findFragmentById(R.id.plugin_container);
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

      fragmentTransaction.remove(header);
      fragmentTransaction.remove(plugin);
      fragmentTransaction.commit();
      // Runs the removal at once, so the containers are empty before the new plugin config is
      // fetched.
      fragmentManager.executePendingTransactions();
    }

    app.getStatisticsTracker().deleteUnreportedEvents();
    AppSettings.getInstance().loadSettings(getApplicationContext());

    app.fetchPluginConfig(true, new OpenHomePluginListCallback(this));

    return false;
  }

  // Pops entries until the back stack is empty
  public void popEntireBackStack(FragmentManager fm)
  {
    while(fm.popBackStackImmediate())
    {
    }
  }

  @Override
  public void onConnectivityChanged(boolean online)
  {
    // Offline shows the indicator and online hides it; nothing happens when the layout has no
    // indicator.
    if(offlineIndicator != null)
      offlineIndicator.setVisibility(online ? View.GONE : View.VISIBLE);
  }

  /**
   * Alert shown by showSecurityProviderError under a fixed tag; its OK button is wired to
   * DismissDialogListener.
   */
  public static class SecurityProviderErrorDialog extends androidx.fragment.app.DialogFragment
  {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      return new AlertDialog.Builder(getContext())
          .setTitle(R.string.mfr_security_provider_install_dialog_title)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setMessage(R.string.mfr_security_provider_install_dialog_message)
          .setPositiveButton(R.string.ok_button_label,
              new DismissDialogListener(this))
          .create();
    }
  }


}
