package se.evrivik.lib.mfr.debug;

import se.evrivik.lib.mfr.statistics.StatisticsHelper2;

/** Refresh the event list after reports has been sent. */
class EventRefreshListener implements StatisticsHelper2.ResultListener {

    final SendClickListener owner;


    EventRefreshListener(SendClickListener owner) { this.owner = owner;    }


    @Override
    public void onResult(StatisticsHelper2.ResultListener.ResultCode resultCode) {

        owner.fragment.refreshEvents();
    }
}
