package se.evrivik.lib.mfr.plugin;

/**
 * Marker interface.
 */
public interface PluginMarker {

}
