/*
 * Supplies the header text for the MFR logout screen; cancelling the auth reports the logout as
 * done by calling onLogoutDone with true.
 */
package se.evrivik.lib.mfr.auth;

import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.MfrAuthPlugin;

/**
 * Provides a logout UI for MFR credentials.
 */
public class MfrLogoutFragment extends LogoutFragment<MfrAuthPlugin> {

    @Override
    protected String getAuthLabel() {
        return getString(R.string.mfr_auth_mfr_logout_header);
    }

    @Override
    protected void cancelAuth() {
        onLogoutDone(true);
    }
}
