/*
 * Keeps the PickLocation it was built for and receives the activity's Google API client connection
 * callbacks; both callbacks have empty bodies, so connection events cause no action here.
 */
package se.evrivik.lib.geo;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

class ConnectionCallbacksListener implements GoogleApiClient.ConnectionCallbacks {

    final PickLocation pickLocation;

    ConnectionCallbacksListener(PickLocation pickLocation) {
        this.pickLocation = pickLocation;
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }
}
