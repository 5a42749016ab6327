package se.evrivik.lib.mfr.auth;

import android.view.View;

/** Dismiss the login start screen on click event. */
class DismissClickListener implements View.OnClickListener {
	final LoginStartScreenFragment owner;

	DismissClickListener(LoginStartScreenFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		// The fragment decides whether popping the back stack is needed.
		owner.popBackStackIfNeeded();
	}
}
