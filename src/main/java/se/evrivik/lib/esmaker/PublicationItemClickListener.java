/*
 * Opens a publication when its list row is tapped, passing the publication's id to the fragment's
 * navigateTo.
 */
package se.evrivik.lib.esmaker;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

class PublicationItemClickListener implements AdapterView.OnItemClickListener
{
    final PublicationsFragment fragment;


    PublicationItemClickListener(PublicationsFragment fragment)
    {
        this.fragment = fragment;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position indexes the adapter, which holds the filtered list rather than the full
        // loaded one.
        Publication publication = fragment.adapter.getItem(position);
        Bundle args = new Bundle();
        args.putString("se.evrivik.lib.esmaker.SurveyFragment.PublicationId", publication.getId());
        fragment.navigateTo(args);
    }
}
