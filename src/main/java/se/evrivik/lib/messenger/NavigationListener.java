/*
 * Callback that receives title changes and navigation requests to a Default, Home or Back target.
 */
package se.evrivik.lib.messenger;

public interface NavigationListener
{
  void onTitleChanged(String title);

  void onNavigate(NavigationTarget target);

  enum NavigationTarget
  {
    Default,
    Home,
    Back,
  }

}
