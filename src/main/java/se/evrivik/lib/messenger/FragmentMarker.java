package se.evrivik.lib.messenger;

/**
 * Marker interface without members.
 */
public interface FragmentMarker {
}
