/*
 * Contract for objects that load their state from a string payload and render it back as a string.
 */
package se.evrivik.lib.mfr.auth;

public interface Formatter
{
    void decode(String payload);
    String format(boolean encode);
}
