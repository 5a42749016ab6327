/*
 * Lets a caller hand over a NavigationListener that will receive navigation events.
 */
package se.evrivik.lib.messenger;

public interface NavigationCallbackSetter
{
  void setNavigationListener(NavigationListener listener);
}
