package se.evrivik.lib.mfr.auth;

import android.view.View;

/** Hide the login popup on click events. */
class PopupCloseListener implements View.OnClickListener {
	final LoginStartScreenFragment owner;

	PopupCloseListener(LoginStartScreenFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		// Hides the view directly; onSaveInstanceState reads the view, so the hidden state
		// survives recreation.
		owner.popupView.setVisibility(View.GONE);
	}
}
