/*
 * Ties a bitmap loader observer to a plugin so that observers of the same concrete class holding
 * plugins with equal ids compare equal and share a hash code.
 */
package se.evrivik.lib.mfr.plugin;

import se.evrivik.lib.common.net.BitmapLoader;

/**
 * Loader observer bound to a plugin; equality follows the plugin id.
 */
public abstract class AbstractPlugin implements BitmapLoader.LoaderObserver {

    protected final Plugin plugin;

    public AbstractPlugin(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass().equals(getClass()) && plugin.getId().equals(((AbstractPlugin) o).plugin.getId());
    }

    @Override
    public int hashCode() {
        return plugin.getId().hashCode();
    }

}
