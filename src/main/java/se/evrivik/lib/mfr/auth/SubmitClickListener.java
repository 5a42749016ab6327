package se.evrivik.lib.mfr.auth;

import android.view.View;

/** Go to the lost password view on click events. */
class SubmitClickListener implements View.OnClickListener {
	final LoginFragment owner;

	SubmitClickListener(LoginFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		// Opens the lost password view through the fragment's showSecondaryView.
		owner.showSecondaryView();
	}
}
