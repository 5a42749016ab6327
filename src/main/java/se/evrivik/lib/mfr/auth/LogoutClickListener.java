package se.evrivik.lib.mfr.auth;

import android.view.View;

/** Start the logout on click events. */
class LogoutClickListener implements View.OnClickListener {
	final LogoutFragment owner;

	LogoutClickListener(LogoutFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		// Logout starts here; the outcome arrives later in handleReport.
		owner.startLogout();
	}
}
