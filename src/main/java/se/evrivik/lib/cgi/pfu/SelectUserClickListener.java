/*
 * Turns a tap on an entry of the user-selection dialog into an OK activity result carrying that
 * entry's user id, delivered straight to the dialog's target fragment.
 */
package se.evrivik.lib.cgi.pfu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class SelectUserClickListener
        implements DialogInterface.OnClickListener {

    final PfuLoginFragment.SelectUserDialog owner;

    SelectUserClickListener(PfuLoginFragment.SelectUserDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        Intent result = new Intent();
        // which is the tapped row's index, so getUserIds() must list ids in the dialog's item
        // order.
        result.putExtra("SelectUserDialog.selectedUserId", owner.getUserIds()[which]);
        owner.getTargetFragment()
             .onActivityResult(owner.getTargetRequestCode(), Activity.RESULT_OK, result);
    }
}
