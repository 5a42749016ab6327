/*
 * Keeps the PickLocation it was built for and receives connection failures of the activity's
 * Google API client; the handler body is empty, so a failure causes no action here.
 */
package se.evrivik.lib.geo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

    final PickLocation pickLocation;

    ConnectionFailedListener(PickLocation pickLocation) {
        this.pickLocation = pickLocation;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
