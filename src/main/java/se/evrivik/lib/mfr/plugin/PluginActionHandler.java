package se.evrivik.lib.mfr.plugin;

import android.os.Bundle;

/**
 * Action handler for plugin interaction.
 */
public interface PluginActionHandler {

    void handle(Plugin plugin, Bundle args);

    void handle(Plugin plugin, Bundle args, androidx.fragment.app.Fragment host);

}
