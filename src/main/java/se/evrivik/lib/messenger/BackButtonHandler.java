package se.evrivik.lib.messenger;

/**
 * Gets the back button presses of {@link MainActivity} before its fragment back stack does; the newest registered
 * handler is asked first.
 */
public interface BackButtonHandler
{
  /**
   * @return true if the back press was consumed.
   */
  boolean onBackPressed();
}
