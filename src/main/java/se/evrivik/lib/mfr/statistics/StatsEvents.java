/*
 * Records statistics events by turning each named user or app action into a call to the
 * application's statistics tracker, stamped with the current time in milliseconds and the screen
 * orientation at the moment of recording. Every public recorder passes sendEvent a fixed event
 * name and action, a plugin ID or null for app-level events, and optional extra arguments. The
 * boolean each one returns comes straight from the tracker's addEvent. The tracker, the
 * application and the display are looked up on first use and kept in static fields shared by all
 * calls.
 */
package se.evrivik.lib.mfr.statistics;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;

import se.evrivik.lib.messenger.MfrApplication;

/**
 * This class provides static methods to record events for reporting.
 * These methods add the current time and screen orientation to each event.
 * The methods return a boolean indicating the success of the store operation.
 */
public class StatsEvents {

    /**
     * Cached tracker, resolved on the first event and reused by every later one.
     */
    private static StatisticsTracker store;
    /**
     * Shared by sendEvent and getScreenOrientation, so whichever of them runs first fetches the
     * application instance for both.
     */
    private static MfrApplication app;

    private static boolean sendEvent(String pluginId, String event, String action,
            StatisticsTracker.EventArgs eventActionArgs) {
        // The lazy lookup means no setup call is needed before recording, but the application
        // instance must already exist when the first event is sent.
        if (store == null) {
            if (app == null)
                app = MfrApplication.getInstance();
            store = app.getStatisticsTracker();
        }
        return store.addEvent(pluginId, event, action, getScreenOrientation(), System.currentTimeMillis(), eventActionArgs);
    }

    public static boolean startPlugin(String pluginId, String source) {
        return sendEvent(pluginId, "start_plugin", source, null);
    }

    public static boolean closeMenuByButton() {
        return sendEvent(null, "close_menu", "button", null);
    }

    public static boolean openMenuByButton() {
        return sendEvent(null, "open_menu", "button", null);
    }

    public static boolean startAppUnknown() {

        return sendEvent(null, "start_app", "unknown", null);
    }

    public static boolean startAppNormal() {
        return sendEvent(null, "start_app", "normal", null);
    }

    public static boolean startAppResume() {
        return sendEvent(null, "start_app", "resume", null);
    }


    /**
     * Default display, fetched once and reused; its size is read again on every call so that
     * rotations are picked up.
     */
    private static Display display;

    public static String getScreenOrientation() {
        int orientation;
        if(display == null) {
            if (app == null)
                app = MfrApplication.getInstance();
            WindowManager windowManager =  (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            display = windowManager.getDefaultDisplay();
        }

        // Orientation comes from the current pixel dimensions rather than from the configuration:
        // 1080 wide by 1920 high gives width < height and so "portrait", and equal sides give
        // "square".
        int width = display.getWidth();
        int height = display.getHeight();

        if(width == height) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else{
            if(width < height) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }else {
                 orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            case Configuration.ORIENTATION_SQUARE:
                return "square";
            default:
                return "undefined";
        }
    }

    public static boolean closeMenuForLaunch() {
        return sendEvent(null, "close_menu", "launch_plugin", null);
    }

    /**
     * The URI is stored in string form under "uri"; a null uri throws NullPointerException.
     */
    public static boolean startAppUri(Uri uri) {
        StatisticsTracker.EventArgs args = new StatisticsTracker.EventArgs();
        args.putString("uri", uri.toString());
        return sendEvent(null, "start_app", "uri", args);
    }

    public static boolean startAppNotification(String notificationId, String trigger) {
        StatisticsTracker.EventArgs args = new StatisticsTracker.EventArgs();
        args.putString("source_type", notificationId);
        args.putString("source_id", trigger);
        return sendEvent(null, "start_app", "notification", args);
    }

    /**
     * Spent time travels in the arguments with a null action; StatisticsHelper sends the app stop
     * watch's accumulated seconds here.
     */
    public static boolean closeApp(int spentSeconds) {
        StatisticsTracker.EventArgs args = new StatisticsTracker.EventArgs();
        args.putInt("spent_seconds", spentSeconds);
        return sendEvent(null, "close_app", null, args);
    }

    /**
     * Varargs let callers pass any number of authorization names, stored together as one string
     * array under "authorizations".
     */
    public static boolean startPluginAuthorizations(String pluginId, String surce, String... authorizations) {
        StatisticsTracker.EventArgs args = new StatisticsTracker.EventArgs();
        args.putStringArray("authorizations", authorizations);
        return sendEvent(pluginId, "start_plugin", surce, args);
    }

    public static boolean startPluginUri(String pluginId, String surce, Uri uri) {
        StatisticsTracker.EventArgs args = new StatisticsTracker.EventArgs();
        args.putString("uri", uri.toString());
        return sendEvent(pluginId, "start_plugin", surce, args);
    }

    public static boolean startPluginNotification(String pluginId, String notificationId, String trigger) {
        StatisticsTracker.EventArgs args = new StatisticsTracker.EventArgs();
        args.putString("source_type", notificationId);
        args.putString("source_id", trigger);
        return sendEvent(pluginId, "start_plugin", "notification", args);
    }

    /**
     * StatisticsHelper calls this when flushing a plugin's stop watch, passing the seconds
     * accumulated across all pauses for that ID.
     */
    public static boolean closePlugin(String pluginId, int spentSeconds) {
        StatisticsTracker.EventArgs args = new StatisticsTracker.EventArgs();
        args.putInt("spent_seconds", spentSeconds);
        return sendEvent(pluginId, "close_plugin", null, args);

    }

    public static boolean closeMenuClickOutside() {
        return sendEvent(null, "close_menu", "click_outside", null);
    }
}
