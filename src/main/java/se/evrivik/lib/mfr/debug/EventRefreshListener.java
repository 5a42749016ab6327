package se.evrivik.lib.mfr.debug;

import se.evrivik.lib.mfr.statistics.StatisticsTracker;

/** Refresh the event list after reports has been sent. */
class EventRefreshListener implements StatisticsTracker.ResultListener {

    final SendClickListener owner;


    EventRefreshListener(SendClickListener owner) { this.owner = owner;    }


    @Override
    public void onResult(StatisticsTracker.ResultListener.ResultCode resultCode) {

        // The list reloads whatever the result code is, so it refreshes after both successful and
        // failed sends.
        owner.fragment.refreshEvents();
    }
}
