package se.evrivik.lib.mfr.contacts;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;
import se.evrivik.lib.messenger.R;

/**
 * Callback for initial retrieval of contact information.
 */
class ContactsLoadCallback extends ResultCallback<ContactItem>
{
    final ContactsFragment fragment;

    /**
     * Constructs a new instance.
     *
     * @param fragment Contact fragment that should be updated when the loading have been completed.
     */
    ContactsLoadCallback (final ContactsFragment fragment)
    {
        super ();
        this.fragment = fragment;
    }

    @Override
    public void onLoaded (final List<ContactItem> list)
    {
        // The text switches from loading to "none" before populating. It only shows if the
        // filtered list ends up empty.
        fragment.emptyLabel.setText (R.string.mfr_contacts_none);
        fragment.populateAdapter (list);
    }
}
