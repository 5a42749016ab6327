/*
 * Sets up PickLocation's map once the Google Map is ready. It stores the map on the activity, uses
 * the activity's location tracker as the location source and hides the built-in zoom and
 * my-location buttons. It then applies the starting place and finally registers the tap handler.
 * It reads PickLocation fields that must already be set: locationTracker, initialPlace and
 * currentAddress.
 */
package se.evrivik.lib.geo;

import com.google.android.gms.maps.model.LatLng;

class MapReadyCallback implements com.google.android.gms.maps.OnMapReadyCallback {
  final PickLocation pickLocation;

  MapReadyCallback(PickLocation pickLocation) {
    this.pickLocation = pickLocation;
  }

  @Override
  public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
    pickLocation.map = googleMap;
    if (pickLocation.map != null) {
      pickLocation.map.setLocationSource(pickLocation.locationTracker);

      pickLocation.map.getUiSettings().setZoomControlsEnabled(false);
      pickLocation.map.getUiSettings().setMyLocationButtonEnabled(false);

      if (pickLocation.hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
        pickLocation.map.setMyLocationEnabled(true);
      }
      if (pickLocation.initialPlace != null) {
        final LatLng latLng = new LatLng(pickLocation.initialPlace.getLatitude(),
            pickLocation.initialPlace.getLongitude());

        // A zoom of zero or less means the starting place has no zoom, so only updateMarker runs;
        // otherwise moveCamera is called with that zoom.
        if (pickLocation.initialPlace.getZoom() <= 0.0f) {
          pickLocation.updateMarker(latLng);
        } else {
          pickLocation.moveCamera(latLng, pickLocation.initialPlace.getZoom());
        }
        // A stored address is reapplied; reverse geocoding runs only when no address is known yet.
        if (pickLocation.currentAddress == null) {
          pickLocation.reverseGeocode(latLng);
        } else {
          pickLocation.setCurrentAddress(pickLocation.currentAddress);
        }
      }
      pickLocation.map.setOnMapClickListener(new MapClickHandler(this));
      pickLocation.updateZoomButtons();
    }
  }
}
