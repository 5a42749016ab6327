/*
 * Connectivity callback for a refresh: when online it calls the fragment's doRefresh, otherwise it
 * pops the fragment off the back stack.
 */
package se.evrivik.lib.mfr.auth;

class RefreshCallback implements AuthTestHooks.ConnectivityCallback {
    final RefreshAuthFragment outer;

    RefreshCallback(final RefreshAuthFragment outer) {
        this.outer = outer;
    }

    @Override
    public void onConnectivity(final boolean online) {
        if (online) {
            outer.doRefresh();
        } else {
            outer.popBackStackIfNeeded();
        }
    }
}
