/*
 * Runs an existing authentication again without showing a view. onResume posts a RefreshRunnable,
 * whose startRefresh calls prepareRefresh and passes a RefreshCallback to runAuthAction. That
 * callback calls doRefresh when online and pops the fragment when offline. A LOGGED_IN refresh is
 * stored unverified and reported, and a successful report in handleReport marks it verified and
 * finishes. A failed refresh and a failed report both go through updateInfoColor.
 */
package se.evrivik.lib.mfr.auth;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.mfr.plugin.AuthPlugin;

/**
 * Refreshes an existing authentication without showing a view.
 */
public class RefreshAuthFragment<T extends AuthPlugin> extends AuthFragment<T> {

    @Override
    protected int getLayoutRes() {
        return 0; // No view needed here.
    }

    @Override
    protected String getAuthLabel() {
        return getString(R.string.mfr_auth_refresh_header);
    }

    protected final void startRefresh() {
        if (AuthTestHooks.TEST_MODE) {
            Logger.debug("Refresh start");
        }
        prepareRefresh();
        runAuthAction(AuthTestHooks.ServerType.AUTH_PROVIDER, new RefreshCallback(this));
    }

    /**
     * LOGGED_OUT only logs a warning, and results not listed in the switch do nothing.
     */
    protected void handleRefreshResult(final AuthResult result, final AuthData authData, final String statusReason) {
        if (AuthTestHooks.TEST_MODE) {
            Logger.debug("Refresh done - " + result + ", data: " + authData + ", errorCode: " + statusReason);
        }
        switch (result) {
            case INVALID_CREDENTIALS:
            case CANCELLED:
            case SERVER_ERROR:
                updateInfoColor();
                break;
            case LOGGED_OUT:
                Logger.warn("Unexpected refresh result: " + result);
                break;
            case LOGGED_IN:
                // Stored unverified at first; only a successful report in handleReport sets
                // verified to true.
                authData.setVerified(false);
                setAuthResult(result, authData, true);
                sendAuthReport();
                break;
        }

    }

    @Override
    protected void setFieldsEnabled(final boolean enabled) {
        // NOP
    }

    // Called once connectivity is available.
    protected void doRefresh() {
        throw null;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // No additional UI needed for the refresh case.
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Now start the refresh attempt
        final Handler handler = new Handler();
        handler.post(new RefreshRunnable(this));
    }


    /**
     * Uses the fragment's authData field, not the data from the refresh. It sets the
     * auto-logged-out flag and stores that data as LOGGED_IN, then pops the fragment and launches
     * the plugin again through the application's registry.
     */
    private void updateInfoColor() {
        if (AuthTestHooks.TEST_MODE) {
            Logger.debug("Refresh switching to login");
        }
        authData.setAutoLoggedOut(true);
        setAuthResult(AuthResult.LOGGED_IN, authData, true);
        popBackStackIfNeeded();

        ((MfrApplication) getActivity().getApplication()).getPluginRegistry().launch(getPlugin(), null);
    }

    @Override
    protected void handleReport(final AuthResult result, final AuthData authData, final boolean success,
                                final int statusCode) {
        if (AuthTestHooks.TEST_MODE) {
            Logger.debug("Auth report done (refresh) - " + result + ", data: " + authData +
                    ", successful: " + success + ", errorCode: " + statusCode);
        }
        if (success) {
            authData.setVerified(true);
            setAuthResult(result, authData, true);
            finishAuth();
        } else {
            updateInfoColor();
        }
    }

    protected void prepareRefresh() {
        // NOP
    }

    public boolean isOffline() {
        return false;
    }
}
