package se.evrivik.lib.messenger;

class ConfigErrorListener implements d.a.a.a.b_2.a_2<PluginLoader.PluginResult>
{
  final MfrApplication app;

  ConfigErrorListener(MfrApplication app)
  {
    this.app = app;
  }

  @Override
  public boolean a(PluginLoader.PluginResult pluginResult)
  {
    app.postRefresh();

    return false;
  }
}
