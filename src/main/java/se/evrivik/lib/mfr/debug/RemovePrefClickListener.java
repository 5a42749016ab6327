/*
 * Handles the dialog's remove button by reading the preference key back from the dialog's
 * arguments and passing it to deletePref, which deletes it and reports the key to the list
 * fragment.
 */
package se.evrivik.lib.mfr.debug;

import android.content.DialogInterface;

class RemovePrefClickListener implements DialogInterface.OnClickListener
{
    final DebugPreferencesFragment.PrefDialogFragment dialog;

    RemovePrefClickListener(final DebugPreferencesFragment.PrefDialogFragment dialog)
    {
        this.dialog = dialog;
    }

    /** @inheritDoc */
    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        this.dialog.deletePref(this.dialog.getArguments().getString(DebugPreferencesFragment.PrefDialogFragment.PrefKey));
    }
}
