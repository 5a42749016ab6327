/*
 * Reacts to any change in the message settings by refreshing the application's request queue;
 * neither the held plugin nor the passed settings are read.
 */
package se.evrivik.lib.mfr.plugin;

import se.evrivik.lib.mfr.messages.MsgSettings;

class MsgPluginListener implements MsgSettings.SettingsListener {
    final MsgPlugin plugin;

    MsgPluginListener(MsgPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onSettingsChanged(MsgSettings s) {
        MsgPlugin.getAppContext().getRequestQueue().refresh();
    }
}
