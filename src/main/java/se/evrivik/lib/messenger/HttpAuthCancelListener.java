/*
 * Cancels the pending HTTP authentication request when the credentials dialog is cancelled.
 */
package se.evrivik.lib.messenger;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

class HttpAuthCancelListener implements DialogInterface.OnCancelListener
{
	final WebViewFragment.FragmentWebViewClient owner;
	final HttpAuthHandler authHandler;

	HttpAuthCancelListener(WebViewFragment.FragmentWebViewClient owner, HttpAuthHandler authHandler)
	{
		this.owner = owner;
		this.authHandler = authHandler;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Answering the handler with cancel ends the request without sending credentials.
		authHandler.cancel();
	}
}
