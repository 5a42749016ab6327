/*
 * Listens for plugin load results and asks the application to post a refresh for each one.
 */
package se.evrivik.lib.messenger;

class ConfigErrorListener implements common.event.core.dispatch.Dispatcher.Listener<PluginLoader.PluginResult>
{
  final MfrApplication app;

  ConfigErrorListener(MfrApplication app)
  {
    this.app = app;
  }

  @Override
  public boolean onEvent(PluginLoader.PluginResult pluginResult)
  {
    app.postRefresh();

    return false;
  }
}
