/*
 * Declares a single public int constant fixed at compile time.
 */
package se.evrivik.lib.messenger;

public final class MfrConstants
{
  public static final int mfr_header_ignore_views_for_width_calculation = 2130837504;
}
