/*
 * Forwards messages to the Android device log at error, warning, info or debug level, each with an
 * optional Throwable whose stack trace is appended. The class is static-only and cannot be
 * instantiated.
 */
package se.evrivik.lib.common.log;

import android.util.Log;

/**
 * The application log: every message goes to the device log under one tag.
 */
public final class Logger {

    /**
     * Every method logs under this tag, so filtering the device log by it shows all application
     * messages.
     */
    private static final String TAG = "MFR";

    private Logger() {
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warn(String message, Throwable t) {
        Log.w(TAG, message, t);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void info(String message, Throwable t) {
        Log.i(TAG, message, t);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String message, Throwable t) {
        Log.d(TAG, message, t);
    }
}
