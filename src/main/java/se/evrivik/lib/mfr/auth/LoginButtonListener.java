/*
 * Handles the login button on the start screen. If the configured login plugin exists, it either
 * shows the popup or launches the plugin. Otherwise it warns the user.
 */
package se.evrivik.lib.mfr.auth;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.Plugin;

/** Show the login popup or open the login plugin on click events. */
class LoginButtonListener implements View.OnClickListener {
	final LoginStartScreenFragment owner;

	LoginButtonListener(LoginStartScreenFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		MfrApplication app = MfrApplication.getInstance();
		Plugin plugin = app.getPluginById(owner.loginPluginId);
		// A missing plugin only produces a log entry and a long toast, so the button keeps working
		// once the plugin exists.
		if (plugin == null) {
			Logger.warn("The configured login plugin could not be found: " + owner.loginPluginId);
			Context context = owner.getContext();
			Toast.makeText(context, R.string.mfr_auth_login_start_screen_missing_login_plugin_message, Toast.LENGTH_LONG).show();
		} else {
			// LoginStartScreenFragment clears popupEnabled when the popup cannot be built, so the
			// click falls back to launching the plugin.
			if (owner.popupEnabled) {
				owner.setPopupVisible(true);
			} else {
				owner.openPlugin(plugin);
			}
		}

	}
}
