/*
 * Sends every click on the view it is attached to straight to the owning SendMessageFragment's
 * onSendPressed.
 */
package se.evrivik.lib.messenger;

import android.view.View;

class ClickForwarder implements View.OnClickListener
{
	final SendMessageFragment owner;

	ClickForwarder(SendMessageFragment owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View view)
	{
		owner.onSendPressed();
	}
}
