package se.evrivik.lib.geo;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Moves the pin to the last known location of the device and looks up its address.
 */
class LastLocationListener implements OnSuccessListener<Location> {
  final PickLocation pickLocation;

  LastLocationListener(PickLocation pickLocation) {
    this.pickLocation = pickLocation;
  }

  @Override
  public void onSuccess(Location location) {
    if (location != null) {
      final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

      pickLocation.moveToLocation(latLng);
      pickLocation.reverseGeocode(latLng);
    }
  }
}
