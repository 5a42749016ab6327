/*
 * Holds two int identifier constants, each assigned once in a static initializer.
 */
package se.evrivik.lib.mobizoft;

public final class DurationFormatIds
{
    public static final int content_desc_mobizoft_duration_minutes_fmt;
    public static final int content_desc_mobizoft_duration_seconds_fmt;

    static {
        // The two values are consecutive, differing by one.
        content_desc_mobizoft_duration_minutes_fmt = 2131623936;
        content_desc_mobizoft_duration_seconds_fmt = 2131623937;
    }

}
