/*
 * Click handler that ignores the clicked view and only asks the owning login fragment to show its
 * secondary view.
 */
package se.evrivik.lib.cgi.pfu;

import android.view.View;

class LoginClickListener
        implements View.OnClickListener {

    final PfuLoginFragment owner;

    LoginClickListener(PfuLoginFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        owner.showSecondaryView();
    }
}
