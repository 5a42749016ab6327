/*
 * Cancels the pending HTTP authentication request when the dialog's negative button is pressed.
 */
package se.evrivik.lib.messenger;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

class HttpAuthNegativeListener implements DialogInterface.OnClickListener
{
	final WebViewFragment.FragmentWebViewClient owner;
	final HttpAuthHandler authHandler;

	HttpAuthNegativeListener(WebViewFragment.FragmentWebViewClient owner, HttpAuthHandler authHandler)
	{
		this.owner = owner;
		this.authHandler = authHandler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Ends the request without credentials, whichever button index was passed.
		authHandler.cancel();
	}
}
