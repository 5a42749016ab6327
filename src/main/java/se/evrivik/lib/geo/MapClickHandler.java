/*
 * Map tap listener for PickLocation. A tap moves the marker to the tapped point and starts reverse
 * geocoding for it. When a marker already sits on exactly that LatLng, the tap is ignored.
 */
package se.evrivik.lib.geo;

import com.google.android.gms.maps.model.LatLng;

class MapClickHandler implements com.google.android.gms.maps.GoogleMap.OnMapClickListener {
  final MapReadyCallback owner;

  MapClickHandler(MapReadyCallback finalMapHandler) {
    owner = finalMapHandler;
  }

  @Override
  public void onMapClick(LatLng latLng) {
    if (owner.pickLocation.marker == null || !owner.pickLocation.marker.getPosition().equals(latLng)) {
      owner.pickLocation.updateMarker(latLng);
      owner.pickLocation.reverseGeocode(latLng);
    }
  }
}
