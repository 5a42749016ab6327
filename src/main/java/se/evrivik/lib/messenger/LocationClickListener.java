/*
 * Handles a tap on the location button by asking the owning fragment to request fine location
 * permission, tagged with that fragment's location request code.
 */
package se.evrivik.lib.messenger;

import android.Manifest;
import android.view.View;

class LocationClickListener implements View.OnClickListener {
    final SendMessageFragment owner;

    LocationClickListener(SendMessageFragment self) {
        this.owner = self;
    }

    @Override
    public void onClick(View view) {
        // Granted or denied, the location picker opens (see onPermissionsGranted/onPermissionsDenied).
        this.owner.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, true, false,
                SendMessageFragment.requestLocationPermission);
    }
}
