package se.evrivik.lib.mfr.contacts;

import android.content.DialogInterface;

import se.evrivik.lib.mfr.contacts.ContactItem.ContactMethod;

/**
 * Handles item clicks in the contact method choice dialog of ContactDialogFragment.
 */
class ContactDialogClickListener implements DialogInterface.OnClickListener
{
    final ContactDialogFragment dialog;

    /**
     * Constructs a new instance.
     *
     * @param dialog The ContactDialogFragment holding the contact information.
     */
    ContactDialogClickListener (final ContactDialogFragment dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick (DialogInterface dialog,
                         final int which)
    {
        // Index 0 is the phone entry and any other index is email. This must match the order of
        // the items built in ContactDialogFragment.onCreateDialog.
        if (which == 0)
        {
            new ContactMethodClickListener (this.dialog.contactName, ContactMethod.PHONE, this.dialog.phoneNumber).onClick (dialog, which);
        }
        else
        {
            new ContactMethodClickListener (this.dialog.contactName, ContactMethod.EMAIL, this.dialog.emailAddress).onClick (dialog, which);
        }
    }
}
