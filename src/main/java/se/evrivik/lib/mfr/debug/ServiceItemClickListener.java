/*
 * Forwards a tap on the services list to the fragment, which looks up the tapped plugin in its
 * adapter by position and opens its detail dialog.
 */
package se.evrivik.lib.mfr.debug;

import android.view.View;
import android.widget.AdapterView;

class ServiceItemClickListener implements AdapterView.OnItemClickListener
{
    final ServicesFragment fragment;

    ServiceItemClickListener(final ServicesFragment fragment)
    {
        this.fragment = fragment;
    }

    /** @inheritDoc */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        fragment.showServiceDialog(fragment.adapter.getItem(position));
    }
}
