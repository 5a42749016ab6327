package se.evrivik.lib.common.net;

/**
 * Data object with an identity, updated in place when it is loaded again.
 *
 * @param <T> Type of the data object.
 */
public interface Identifiable<T>
{
    String getId();

    void copyFrom(T source);
}
