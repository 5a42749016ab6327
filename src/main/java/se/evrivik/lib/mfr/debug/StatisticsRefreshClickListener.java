package se.evrivik.lib.mfr.debug;

import android.view.View;

class StatisticsRefreshClickListener implements View.OnClickListener
{
    /** The containing fragment. */
    final DebugStatisticsFragment fragment;

    /**
     * Creates a new refresh click listener.
     *
     * @param fragment    The containing fragment.
     */
    StatisticsRefreshClickListener(final DebugStatisticsFragment fragment)
    {
        this.fragment = fragment;
    }

    /** @inheritDoc */
    @Override
    public void onClick(final View view)
    {
        this.fragment.statistics.deleteUnreportedEvents();
        this.fragment.refreshEvents();
    }
}
