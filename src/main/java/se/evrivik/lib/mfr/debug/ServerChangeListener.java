package se.evrivik.lib.mfr.debug;

import android.view.View;

import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.R;

/**
 * Switches between the live and the debug server when clicked.
 */
class ServerChangeListener implements View.OnClickListener {
    /** The fragment that created the listener object */
    final DebugFragment owner;
    /** If true we're on the debug server. */
    final boolean onDebugServer;

    ServerChangeListener(final DebugFragment owner, final boolean onDebugServer) {
        this.owner = owner;
        this.onDebugServer = onDebugServer;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(final View source) {
        // onDebugServer is fixed when the listener is created. Without rebuilding the view, every
        // click requests the same target server.
        MfrApplication app = (MfrApplication) owner.getActivity().getApplication();
        // Apply the other server together with the current client id.
        app.setConfigValue(owner.getString(onDebugServer
                                             ? R.string.mfr_server_base_url
                                             : R.string.mfr_server_base_url_debug),
                                     app.getClientId());
    }
}
