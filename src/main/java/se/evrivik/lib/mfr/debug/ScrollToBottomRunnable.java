package se.evrivik.lib.mfr.debug;

import android.widget.ScrollView;

/**
 * Scrolls the log scroll view to the bottom.
 */
class ScrollToBottomRunnable implements Runnable {
    /** The fragment that created the runnable object */
    final DebugLogFragment owner;
    /** The log scroll view. */
    final ScrollView scrollView;

    ScrollToBottomRunnable(final DebugLogFragment owner, final ScrollView scrollView) {
        this.owner = owner;
        this.scrollView = scrollView;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        // fullScroll uses the current laid-out content height, so text added but not yet laid out
        // is not reached.
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }
}
