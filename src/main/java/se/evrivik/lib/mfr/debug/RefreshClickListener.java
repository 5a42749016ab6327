package se.evrivik.lib.mfr.debug;

import android.view.View;

/** Click listener invoking the log fragment's log action. */
class RefreshClickListener implements View.OnClickListener {
    /** The fragment that created the listener object */
    final DebugLogFragment owner;

    RefreshClickListener(final DebugLogFragment owner) {
        this.owner = owner;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(final View view) {
        // The click is handled on the UI thread, so sendLog runs there directly.
        owner.sendLog();
    }
}
