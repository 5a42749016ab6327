/*
 * Shows plugins in the main activity. A launch with no active activity is queued, and accept
 * replays the queue when the application passes it an activity. A plugin with blocking auths is
 * diverted to an auth plugin, and a registered callback relaunches it through the plugin registry
 * once auth completes. A plugin with no fragment is started through its activity intent. Otherwise
 * its header, main and footer fragments are swapped into their containers in one transaction.
 */
package se.evrivik.lib.mfr.plugin;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.BlankFragment;
import se.evrivik.lib.messenger.ChildHeaderFragment;
import se.evrivik.lib.messenger.ConditionalPluginFragment;
import se.evrivik.lib.messenger.FooterFragment;
import se.evrivik.lib.messenger.FragmentMarker;
import se.evrivik.lib.messenger.HeaderFragment;
import se.evrivik.lib.messenger.HomeScreenFooterFragment;
import se.evrivik.lib.messenger.HomeScreenHeaderFragment;
import se.evrivik.lib.messenger.MainActivity;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.PlaceholderFragment;
import se.evrivik.lib.messenger.SettingsHeaderFragment;
import se.evrivik.lib.mfr.auth.AuthListener;
import se.evrivik.lib.mfr.auth.AuthRegistry;
import se.evrivik.lib.mfr.auth.PluginDescriptor;
import se.evrivik.lib.mfr.statistics.StatsEvents;

/**
 * Class responsible for launching all kinds of top-level plugins
 */
public class PluginLauncher implements PluginActionHandler, MfrApplication.ContextListener {

    /**
     * Deferred launches in arrival order, filled by launch and drained by accept; a LinkedList is
     * not synchronized.
     */
    private final Queue<Runnable> pendingTasks = new LinkedList<>();

    /**
     * Registering here is what later delivers the active activity to accept, which runs the queued
     * launches.
     */
    public PluginLauncher() {
        MfrApplication.getInstance().addContextListener(this);
    }

    /**
     * Same as the three-argument launch with a null target fragment.
     */
    @Override
    public void launch(Plugin plugin, Bundle argsForPlugin) {
        launch(plugin, argsForPlugin, null);
    }

    @Override
    public void launch(Plugin plugin, Bundle argsForPlugin, Fragment targetFragment) {
        MfrApplication app = MfrApplication.getInstance();
        MainActivity context = app.getActiveContext();
        // The queued task calls this same method again, so the whole sequence, including the auth
        // check, is repeated once an activity exists.
        if (context == null) {
            // Means this may be called before the activity has initialized itself; run it once the activity is there
            pendingTasks.add(new LaunchRunnable(this, plugin, argsForPlugin, targetFragment));
            return;
        }

        // Auth is checked before any fragment is created. A true result means an auth plugin was
        // launched, or a failure was logged, and this plugin is shown later by AuthLaunchCallback
        // if at all.
        if (tryAuthLaunch(plugin, argsForPlugin, targetFragment, app)) {
            return;
        }

        // Find associated view - fragment, that is
        PluginFragment<? extends Plugin> pluginFragment = plugin.createFragment(argsForPlugin);
        if (pluginFragment == null) { // Then it may be activity intent
            Intent intent = plugin.resolveIntent(context);
            if (intent != null) {
                // The plugin id travels as an intent extra under the same key used in fragment
                // arguments.
                intent.putExtra("se.evrivik.lib.mfr.PluginId", plugin.getId());
                context.startActivity(intent);
            } else {
                Logger.error(String.format(Locale.US, "No fragment and no activity intent for plugin: %s", plugin.getId()));
            }
            return;
        }

        // Include resource id and any initial options
        Bundle fragmentArgs;
        // A supplied bundle is modified in place, so the caller's bundle gains the keys below, and
        // the one bundle is shared by the header, main and footer fragments.
        if (argsForPlugin == null) {
            fragmentArgs = new Bundle();
        } else {
            fragmentArgs = argsForPlugin;
        }

        fragmentArgs.putString("se.evrivik.lib.mfr.PluginId", plugin.getId());
        fragmentArgs.putInt("se.evrivik.lib.mfr.MainFragmentId", MfrViewIds.plugin_container);
        fragmentArgs.putInt("se.evrivik.lib.mfr.HeaderFragmentId", MfrViewIds.header_container);
        fragmentArgs.putInt("se.evrivik.lib.mfr.FooterFragmentId", MfrViewIds.footer_container);
        pluginFragment.setArguments(fragmentArgs);

        Fragment navHeaderFragment = null;
        Fragment navFooterFragment = null;
        // Header choice, first match wins: a fragment that keeps its instance gets a blank header,
        // then home screen, conditional plugin fragment, fragment marker, and otherwise the
        // standard header.
        if (pluginFragment.isAvailable()) {
            if (pluginFragment.keepsInstance()) {
                navHeaderFragment = new BlankFragment();
            } else if (plugin.isHomeScreen()) {
                navHeaderFragment = new HomeScreenHeaderFragment();
            } else if (pluginFragment instanceof ConditionalPluginFragment) {
                navHeaderFragment = new SettingsHeaderFragment();
            } else if (pluginFragment instanceof FragmentMarker) {
                navHeaderFragment = new ChildHeaderFragment();
            } else {
                navHeaderFragment = new HeaderFragment();
            }
            navHeaderFragment.setArguments(fragmentArgs);
        }

        // Footers follow the first two header rules and use FooterFragment otherwise; for an
        // unavailable fragment both header and footer stay null.
        if (pluginFragment.isAvailable()) {
            if (pluginFragment.keepsInstance()) {
                navFooterFragment = new PlaceholderFragment();
            } else if (plugin.isHomeScreen()) {
                navFooterFragment = new HomeScreenFooterFragment();
            } else {
                navFooterFragment = new FooterFragment();
            }
            navFooterFragment.setArguments(fragmentArgs);
        }

        // The target link is set only when the arguments carry a request code under TargetRequest.
        if (fragmentArgs.containsKey("se.evrivik.lib.mfr.TargetRequest")) {
            pluginFragment.setTargetFragment(targetFragment, fragmentArgs.getInt("se.evrivik.lib.mfr.TargetRequest"));
        }

        // Put the fragments into their containers
        FragmentManager fragmentManager = context.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // An available fragment replaces all three containers together. Otherwise it is added with
        // container id 0, which places it in no view, and the current header and footer stay.
        if (pluginFragment.isAvailable()) {
            transaction.replace(MfrViewIds.header_container, navHeaderFragment);
            transaction.replace(MfrViewIds.plugin_container, pluginFragment);
            transaction.replace(MfrViewIds.footer_container, navFooterFragment);
        } else {
            // Showing the fragment without header and footer
            transaction.add(0, pluginFragment, null);
        }
        // Home screen launches skip the back stack. Other launches get a tag made of the current
        // entry count followed by the fragment's class name; for example, 3 entries and class
        // a.b.Foo give "3a.b.Foo", and the fragment keeps that tag.
        if (!plugin.isHomeScreen()) {
            String tag = fragmentManager.getBackStackEntryCount() + pluginFragment.getClass().getCanonicalName();
            pluginFragment.setBackStackTag(tag);
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    /**
     * Returns false only when the plugin has no blocking auths. In every other case it returns
     * true, even when no auth plugin can be found, so the caller never shows the plugin directly.
     */
    private boolean tryAuthLaunch(Plugin plugin, Bundle argsForPlugin, Fragment targetFragment, MfrApplication app) {
        AuthRegistry authRegistry = app.getModuleManager();
        List<PluginDescriptor> auths = authRegistry.getBlockingAuths(plugin);
        if (auths.isEmpty()) {
            // No auth, go straight to loading main view
            return false;
        }

        // Make sure that we can resolve all auths into the plugins on this device
        ArrayList<String> filter = new ArrayList<>();
        PluginDescriptor descriptor = null;
        // Keeps only auths whose plugin exists on this device; descriptor ends as the last such
        // auth, which is the one used when exactly one remains.
        for (PluginDescriptor auth : auths) {
            String authPluginId = auth.getPluginId();
            if (app.getPluginById(authPluginId) != null) {
                filter.add(authPluginId);
                descriptor = auth;
            }
        }

        if (filter.isEmpty()) {
            Logger.info("Auth plugin not found! Failed launching: " + plugin);
        } else {
            AuthLaunchCallback callback = new AuthLaunchCallback(plugin, argsForPlugin, targetFragment);
            // The callback is registered for the resolvable auth ids before any auth plugin is
            // launched.
            authRegistry.registerHandler(callback, filter);

            // Two or more usable auths open the auth list plugin in chooser mode, restricted to
            // the filtered ids.
            if (filter.size() > 1) {
                // If there is more than a single auth plugin needed, then launch the auth list plugin
                AuthListPlugin authPlugin = (AuthListPlugin) app.getPluginByClass(AuthListPlugin.class);
                if (authPlugin == null) {
                    Logger.info("Auth list plugin not found! Failed launching: " + plugin);
                } else {
                    // Statistics list the external identifiers of every blocking auth, including
                    // ones not installed; for example, three auths with one missing still report
                    // three identifiers.
                    String[] tmp = new String[auths.size()];
                    for (int i = 0; i < tmp.length; ++i) {
                        tmp[i] = auths.get(i).getExternalIdentifier();
                    }
                    StatsEvents.startPluginAuthorizations(authPlugin.getId(), "auth", tmp);

                    Bundle fragmentArgs = new Bundle();
                    fragmentArgs.putBoolean("se.evrivik.lib.mfr.auth.FragmentArgChooserMode", true);
                    fragmentArgs.putStringArrayList("se.evrivik.lib.mfr.auth.FragmentArgFilterIds", filter);

                    // This nested launch takes the full launch path, so the auth list plugin is
                    // itself checked for blocking auths.
                    launch(authPlugin, fragmentArgs, null);
                }
            } else {
                // Only a single implementation available
                Plugin authPlugin = app.getPluginById(descriptor.getPluginId());
                if(authPlugin == null) {
                    Logger.info("Auth plugin (" + descriptor.getPluginId() + ") not found! Failed launching: " + plugin);
                } else {
                    StatsEvents.startPluginAuthorizations(authPlugin.getId(), "auth", new String[]{descriptor.getExternalIdentifier()});

                    Bundle fragmentArgs = new Bundle();
                    fragmentArgs.putInt("view_type", 2);
                    // As above, the auth plugin goes through the full launch path.
                    launch(authPlugin, fragmentArgs, null);
                }
            }
        }

        // Make sure nothing else happens
        return true;
    }

    @Override
    public boolean accept(MainActivity context) {
        // Runs every queued launch in order; each repeats the full launch with its saved arguments
        // now that an activity is active.
        while (!pendingTasks.isEmpty()) {
            pendingTasks.remove().run();
        }
        return true;
    }

    /**
     * Relaunches the blocked plugin with its original arguments and target fragment once auth
     * completes; onCancelled does nothing, so after a cancel the plugin is not opened.
     */
    private static class AuthLaunchCallback implements AuthListener {
        private final Plugin plugin;
        private final Bundle arguments;
        private final Fragment fragment;

        AuthLaunchCallback(Plugin plugin, Bundle arguments, Fragment fragment) {
            this.plugin = plugin;
            this.arguments = arguments;
            this.fragment = fragment;
        }

        @Override
        public void onCompleted() {
            StatsEvents.startPlugin(plugin.getId(), "auth_success");
            // The relaunch goes through the application's plugin registry rather than a launcher
            // held by this callback.
            MfrApplication.getInstance().getPluginRegistry().launch(plugin, arguments, fragment);
        }

        @Override
        public void onCancelled() {

        }
    }
}
