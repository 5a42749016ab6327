package se.evrivik.lib.mfr.debug;

import android.view.View;

/** Send the collected statistics reports when the button is clicked. */
class SendClickListener implements View.OnClickListener {

    final DebugStatisticsFragment fragment;


    SendClickListener(DebugStatisticsFragment fragment) {

        this.fragment = fragment;
    }


    @Override
    public void onClick(View v) {

        // Sending runs through the tracker, and EventRefreshListener reloads the list once a
        // result arrives.
        fragment.statistics.sendReportsNow(new EventRefreshListener(this));
    }
}
