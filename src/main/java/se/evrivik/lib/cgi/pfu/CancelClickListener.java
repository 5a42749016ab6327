/*
 * Dialog button handler that cancels the owning user-selection dialog whatever button was pressed,
 * going through the fragment's getDialog() rather than the dialog passed in.
 */
package se.evrivik.lib.cgi.pfu;

import android.content.DialogInterface;

class CancelClickListener
        implements DialogInterface.OnClickListener {

    final PfuLoginFragment.SelectUserDialog owner;

    CancelClickListener(PfuLoginFragment.SelectUserDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        owner.getDialog().cancel();
    }
}
