package se.evrivik.lib.common.net;

/**
 * Marker of the factories that parse a loaded data list (JSON or XML).
 *
 * @param <T> Type of the data objects.
 */
public interface DataFactory<T>
{
}
