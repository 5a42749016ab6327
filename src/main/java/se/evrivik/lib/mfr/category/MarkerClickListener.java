/*
 * When a marker is tapped, its id is looked up in the owner's markers map and, if a Location is
 * found, its name is stored as the selected location.
 */
package se.evrivik.lib.mfr.category;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class MarkerClickListener implements GoogleMap.OnMarkerClickListener
{
    final CategoryMapFragment owner;
    MarkerClickListener(CategoryMapFragment aOwner)
    {
        owner = aOwner;
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        Location location = owner.markers.get(marker.getId());
        if (location != null)
        {
            owner.selectedLocationName = location.getName();
        }
        // Returning false leaves the map's default marker handling in place, such as centring the
        // camera and showing the info window.
        return false;
    }
}
