package se.evrivik.lib.mfr.plugin;

/**
 * Constant names must equal the upper-cased "Plugintype" name from JSON, e.g. "web_app" gives
 * WEB_APP.
 */
public enum PluginType {
    /** Authentication plugin. */
    AUTH,
    /** Native external app plugin. */
    EXTERNAL,
    /** Web page plugin. */
    WEB_APP,
    /** Plugin implemented inside the app. */
    INTERNAL
}
