/*
 * Forwards a tap on the preferences list to the fragment, which looks up the tapped entry in its
 * adapter by position and opens its detail dialog.
 */
package se.evrivik.lib.mfr.debug;

import android.view.View;
import android.widget.AdapterView;

class PrefItemClickListener implements AdapterView.OnItemClickListener
{
    final DebugPreferencesFragment fragment;

    PrefItemClickListener(final DebugPreferencesFragment fragment)
    {
        this.fragment = fragment;
    }

    /** @inheritDoc */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        fragment.showPrefDialog(fragment.adapter.getItem(position));
    }
}
