/*
 * Opens the configured register plugin from the start screen, or warns the user when it cannot be
 * found.
 */
package se.evrivik.lib.mfr.auth;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.Plugin;

/** Open the register plugin on click events. */
class RegisterClickListener implements View.OnClickListener {
	final LoginStartScreenFragment owner;

	RegisterClickListener(LoginStartScreenFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		MfrApplication app = MfrApplication.getInstance();
		Plugin plugin = app.getPluginById(owner.registerPluginId);
		// A null or unknown registerPluginId both lead here. The user gets a long toast and
		// nothing is launched.
		if (plugin == null) {
			Logger.warn("The configured register plugin could not be found: " + owner.registerPluginId);
			Context context = owner.getContext();
			Toast.makeText(context, R.string.mfr_auth_login_start_screen_missing_register_plugin_message, Toast.LENGTH_LONG).show();
		} else {
			owner.openPlugin(plugin);
		}
	}
}
