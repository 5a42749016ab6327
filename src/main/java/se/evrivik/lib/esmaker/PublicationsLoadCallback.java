/*
 * Receives loaded publications for PublicationsFragment and switches its empty label from the
 * loading text to the none text before showing them, so an empty filtered list reads as having no
 * publications.
 */
package se.evrivik.lib.esmaker;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;

class PublicationsLoadCallback extends ResultCallback<Publication>
{
    final PublicationsFragment fragment;


    PublicationsLoadCallback(PublicationsFragment fragment)
    {
        this.fragment = fragment;
    }


    @Override
    public void onLoaded(List<Publication> result)
    {
        fragment.emptyLabel.setText(R.string.esmaker_portal_publications_none);
        fragment.showPublications(result);
    }
}
