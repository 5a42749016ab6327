/*
 * Holds one string resource id, set once in the static block.
 */
package se.evrivik.lib.spot;

public final class StringIds
{
    public static final int spot_settings_alarm_price_format;

    static
    {
        spot_settings_alarm_price_format = 0x7f0e0004;
    }
}
