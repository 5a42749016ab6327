package se.evrivik.lib.cgi.pfu;

import se.evrivik.lib.mfr.plugin.AuthPlugin;
import se.evrivik.lib.mfr.plugin.InternalPlugin;
import se.evrivik.lib.mfr.plugin.PluginFactory;

/**
 * Implements the PFU plugin registry required to resolve plugin identifiers
 * to the corresponding classes.
 */
public class PfuPluginRegistry
  implements PluginFactory.InternalPluginResolver, PluginFactory.AuthPluginResolver
{
  private static PfuPluginRegistry instance = null;

  /**
   * Returns the PFU plugin registry instance, creating it on first use.
   *
   * @return Returns the plugin registry.
   */
  public static PfuPluginRegistry getInstance()
  {
    // Created lazily on the first call and then reused.
    if (null == instance)
      instance = new PfuPluginRegistry();
    return instance;
  }

  @Override
  public Class<? extends InternalPlugin> resolve(String name)
  {
    // "Pfu2" maps to this package and "Pfu" to the v1 package; both resolvers must keep the same
    // names in step. Unknown or null names give null.
    if ("Pfu2".equals (name))
    {
      return PfuPlugin.class;
    }
    else if ("Pfu".equals (name))
    {
      return se.evrivik.lib.cgi.pfu.v1.PfuPlugin.class;
    }
    return null;
  }

  @Override
  public Class<? extends AuthPlugin> getAuthPluginClass(String name)
  {
    if ("Pfu2".equals (name))
    {
      return PfuAuthPlugin.class;
    }
    else if ("Pfu".equals (name))
    {
      return se.evrivik.lib.cgi.pfu.v1.PfuAuthPlugin.class;
    }
    return null;
  }
}
