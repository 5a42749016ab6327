package se.evrivik.lib.mfr.messages;

import android.os.Bundle;
import android.view.View;

/**
 * Click listener for the message target. Closes the current details and
 * reopens the fragment with the message ID removed and view type 1.
 */
class MsgTargetClickListener implements View.OnClickListener {
    final MsgDetailsFragment fragment;

    MsgTargetClickListener(MsgDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {

        fragment.popBackStackIfNeeded();

        // The arguments are copied so the fragment's own bundle is not changed.
        final Bundle args = new Bundle(fragment.getArguments());

        // The new page is opened without the message ID and with view type 1.
        args.remove("se.evrivik.lib.mfr.MsgDetailsFragment.MsgId");
        args.putInt("view_type", 1);
        fragment.navigateTo(args);
    }
}
