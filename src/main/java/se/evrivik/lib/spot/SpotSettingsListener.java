/*
 * Refreshes the application's request queue whenever spot settings are saved; the settings
 * argument is unused.
 */
package se.evrivik.lib.spot;

import se.evrivik.lib.messenger.MfrApplication;

class SpotSettingsListener implements SpotSettings.SettingsListener {

	final SpotPlugin plugin;

	SpotSettingsListener(SpotPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public void onSettingsChanged(SpotSettings settings) {
		MfrApplication.getInstance().getRequestQueue().refresh();
	}

}
