/*
 * Runs popUnauthorizedFragments on the application's active context with its own fragment manager.
 * Any exception, including one from a missing active context, is logged at debug level and
 * swallowed.
 */
package se.evrivik.lib.messenger;

import se.evrivik.lib.common.log.Logger;

class PopBackStackTask implements Runnable
{
  final MfrApplication app;

  PopBackStackTask(MfrApplication app)
  {
    this.app = app;
  }

  @Override
  public void run()
  {
    try
    {
      app.activeContext.popUnauthorizedFragments(null);
    }
    catch(Exception error)
    {
      Logger.debug("Error in pop command", error);
    }
  }
}
