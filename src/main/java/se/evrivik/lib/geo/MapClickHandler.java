package se.evrivik.lib.geo;

import com.google.android.gms.maps.model.LatLng;

class MapClickHandler implements com.google.android.gms.maps.c_2.b_2 {
  final MapReadyCallback owner;

  MapClickHandler(MapReadyCallback finalMapHandler) {
    owner = finalMapHandler;
  }

  @Override
  public void a(LatLng latLng) {
    if (owner.pickLocation.marker == null || !owner.pickLocation.marker.b().equals(latLng)) {
      owner.pickLocation.updateMarker(latLng);
      owner.pickLocation.reverseGeocode(latLng);
    }
  }
}
