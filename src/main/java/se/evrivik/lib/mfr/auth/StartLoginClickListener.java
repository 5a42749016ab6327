/*
 * Click listener that starts the owning login fragment's login flow on any click of its view.
 */
package se.evrivik.lib.mfr.auth;

import android.view.View;

class StartLoginClickListener
  implements View.OnClickListener
{
    final  LoginFragment owner;

    StartLoginClickListener(LoginFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View view)
    {
        owner.startLogin();
    }
}
