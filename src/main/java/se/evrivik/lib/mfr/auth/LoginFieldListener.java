package se.evrivik.lib.mfr.auth;

import android.text.TextUtils;
import android.view.View;

/** Fill the password field with the encoded login field text on click. */
class LoginFieldListener implements View.OnClickListener {
	final MfrGeneratorFragment owner;

	LoginFieldListener(MfrGeneratorFragment owner) {
		this.owner = owner;
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View v) {
		String passwordHash;
		// An empty login field clears the password field and moves focus back to the login field.
		if (TextUtils.isEmpty(owner.loginField.getText())) {
			passwordHash = null;
			owner.loginField.requestFocus();
		} else {
			// The password field receives the Base64 encoding of the login field text.
			passwordHash = MfrLoginFragment.encodeBase64(owner.loginField.getText());
		}
		owner.passwordField.setText(passwordHash);
	}
}
