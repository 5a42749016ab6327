/*
 * Declares two ways to start a plugin with arguments, one also given a host fragment.
 */
package se.evrivik.lib.mfr.plugin;

import android.os.Bundle;

/**
 * Action handler for plugin interaction.
 */
public interface PluginActionHandler {

    void launch(Plugin plugin, Bundle args);

    void launch(Plugin plugin, Bundle args, androidx.fragment.app.Fragment host);

}
