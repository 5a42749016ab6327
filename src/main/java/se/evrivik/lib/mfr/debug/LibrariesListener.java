package se.evrivik.lib.mfr.debug;

import android.view.View;

/**
 * Opens the dialog displaying the list of third party libraries and their
 * version numbers.
 */
class LibrariesListener implements View.OnClickListener {
    /** The fragment that created the listener object */
    final DebugFragment owner;

    LibrariesListener(final DebugFragment owner) {
        this.owner = owner;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(final View source) {
        DebugFragment.LibrariesDialog dialog = new DebugFragment.LibrariesDialog();

        // The owner must be attached, because getActivity() returns null once the fragment is
        // detached.
        dialog.show(owner.getActivity().getSupportFragmentManager(),
                                        "ShowLibrariesDialog"); //$NON-NLS-1$
    }
}
