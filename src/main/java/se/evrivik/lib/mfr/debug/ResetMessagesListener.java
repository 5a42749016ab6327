package se.evrivik.lib.mfr.debug;

import android.view.View;
import android.widget.Toast;

import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.messages.Message;

/**
 * Clears the stored message ids and displays a toast message to notify the
 * tester.
 */
class ResetMessagesListener implements View.OnClickListener {
    /** The fragment that created the listener object */
    final DebugFragment owner;

    ResetMessagesListener(final DebugFragment owner) {
        this.owner = owner;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(final View source) {
        // The clicked view's context is used for both the reset and the toast. owner.getString
        // requires the fragment to still be attached.
        Message.clearStoredIds(source.getContext());
        Toast.makeText(source.getContext(),
                                 owner.getString(R.string.debug_msg_reset_msg),
                                 Toast.LENGTH_SHORT).show();
    }
}
