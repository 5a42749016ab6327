/*
 * Handles a button press on an HTTP authentication dialog. It reads the typed username and
 * password, hides the soft keyboard for the dialog's window through the owning web view client,
 * and then hands the credentials to the pending HttpAuthHandler so the request can continue.
 */
package se.evrivik.lib.messenger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

class AuthDialogClickListener implements DialogInterface.OnClickListener
{
	final WebViewFragment.FragmentWebViewClient owner;
	final EditText usernameField;
	final EditText passwordField;
	final HttpAuthHandler authHandler;

	AuthDialogClickListener(WebViewFragment.FragmentWebViewClient owner, EditText usernameField, EditText passwordField, HttpAuthHandler authHandler)
	{
		this.owner = owner;
		this.usernameField = usernameField;
		this.passwordField = passwordField;
		this.authHandler = authHandler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The which argument is never checked, so any dialog button given this listener submits
		// the credentials.
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();

		owner.hideKeyboard(((AlertDialog) dialog).getWindow().getDecorView());
		authHandler.proceed(username, password);
	}
}
