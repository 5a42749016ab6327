/*
 * Click listener that passes every click on its view to the owning login fragment's onCancelled.
 */
package se.evrivik.lib.mfr.auth;

import android.view.View;

class CancelClickListener
  implements View.OnClickListener
{
    final  LoginFragment owner;

    CancelClickListener(LoginFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        owner.onCancelled();
    }
}
