package se.evrivik.lib.mfr.contacts;

import se.evrivik.lib.common.net.BitmapLoader;

/**
 * Detect when a contact image has been loaded and update the contact view accordingly.
 */
class ContactImageListener implements BitmapLoader.LoaderObserver
{
    final ContactsFragment fragment;

    /**
     * Constructs a new instance.
     *
     * @param fragment The ContactsFragment that owns the contact list that
     *                 might need updates.
     */
    ContactImageListener (final ContactsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onLoaderUpdate (final BitmapLoader loader)
    {
        // The loader can report after the fragment was detached. Adapter and list must not be
        // touched then.
        if (!fragment.isAdded ())
        {
            // fragment is not added, skip
            return;
        }

        // update all visible list entries
        for (int c = 0; c < fragment.adapter.getCount (); c++)
        {
            // The check uses identity, so only rows whose contact owns this exact loader are
            // refreshed.
            if (loader == fragment.adapter.getItem (c).getImage ())
            {
                // Rows off screen are skipped. They are rebound through getView once scrolled into
                // view.
                if (ContactsFragment.isPositionVisible (c, fragment.contactsList))
                {
                    ContactsFragment.refreshItemView (c, fragment.contactsList);
                }
            }
        }
    }
}
