/*
 * Passes a click on the logout screen's cancel button to the owner's onCancelled().
 */
package se.evrivik.lib.mfr.auth;

import android.view.View;

/** Cancel logout on click event. */
class CancelLogoutClickListener implements View.OnClickListener {
	final LogoutFragment owner;

	CancelLogoutClickListener(LogoutFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.onCancelled();
	}
}
