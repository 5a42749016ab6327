/*
 * Opens the details dialog for a tapped statistics event. It takes the record at the clicked
 * position from the fragment's event adapter and passes it to showEventDetails.
 */
package se.evrivik.lib.mfr.debug;

import android.view.View;
import android.widget.AdapterView;

import se.evrivik.lib.mfr.statistics.StatisticsTracker;

/** Show Details dialog when an event is selected in the list. */
class EventItemClickListener implements AdapterView.OnItemClickListener {

    final DebugStatisticsFragment fragment;


    EventItemClickListener(DebugStatisticsFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        StatisticsTracker.EventRecord event = fragment.eventAdapter.getItem(position);

        fragment.showEventDetails(event);
    }
}
