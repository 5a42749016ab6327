/*
 * Forwards a click on the reset dialog's confirming button to the dialog's target fragment, as a
 * RESULT_OK result with its target request code and no data.
 */
package se.evrivik.lib.esmaker;

import android.app.Activity;
import android.content.DialogInterface;

class ResetDialogListener implements DialogInterface.OnClickListener
{
    final SurveyFragment.ResetDialog dialog;

    ResetDialogListener(SurveyFragment.ResetDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.dialog.getTargetFragment().onActivityResult(this.dialog.getTargetRequestCode(), Activity.RESULT_OK, null);
    }
}
