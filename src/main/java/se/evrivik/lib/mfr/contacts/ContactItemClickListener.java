package se.evrivik.lib.mfr.contacts;

import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentManager;

import se.evrivik.lib.mfr.contacts.ContactItem.ContactMethod;

/**
 * Helper used to open a contact's contact information when the user has clicked on it.
 */
@SuppressWarnings("WeakerAccess")
class ContactItemClickListener implements AdapterView.OnItemClickListener
{
    final ContactsFragment owner;

    /**
     * Constructs a new instance.
     *
     * @param owner Contact fragment to which this belongs to.
     */
    ContactItemClickListener (final ContactsFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onItemClick (AdapterView<?> parent,
                             final View view,
                             final int position,
                             final long id)
    {
        final ContactItem item = (ContactItem) owner.adapter.getItem (position);

        // A dialog is shown when there is a choice, or when calls need confirming. With
        // confirmCall, a phone-only contact gets a dialog with one call button instead of an
        // immediate call.
        if ((item.getContactMethodCount () > 1) || (owner.confirmCall && item.hasContactMethod (ContactMethod.PHONE)))
        {
            // multiple contact means, present dialog for choosing contact method
            final FragmentManager fragmentManager = owner.getActivity ().getSupportFragmentManager ();
            ContactDialogFragment.showDialog (item, fragmentManager);
        }
        else
        {
            // contact method handles them self.
            for (ContactMethod contactMethod : ContactMethod.values ())
            {
                if (item.hasContactMethod (contactMethod))
                {
                    // No dialog is involved, so null and 0 are passed. Every method the item
                    // reports is started.
                    new ContactMethodClickListener (item.getName (), contactMethod, item.getValue (contactMethod)).onClick (null, 0);
                }
            }
        }
    }
}
