package se.evrivik.lib.messenger;

import android.content.DialogInterface;

/**
 * Listener used by {@link SendMessageFragment.SendMessageDialogFragment}
 * that dismisses the dialog fragment and reports result code 0 to its
 * target fragment, using the target request code stored on the fragment.
 */
class ResultDialogClickListener implements DialogInterface.OnClickListener
{
    final SendMessageFragment.SendMessageDialogFragment host;

    /**
     * Constructs a new listener for the supplied dialog fragment.
     *
     * @param host dialog fragment responsible for the closing dialog.
     */
    ResultDialogClickListener(SendMessageFragment.SendMessageDialogFragment host)
    {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        host.dismiss();
        // The target fragment must be set before the dialog is shown. Result code 0 is sent with
        // no data, after the dialog is dismissed.
        host.getTargetFragment().onActivityResult(host.getTargetRequestCode(), 0, null);
    }
}
