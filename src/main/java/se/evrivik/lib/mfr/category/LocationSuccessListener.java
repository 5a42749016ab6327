/*
 * When the location settings check succeeds, my-location is turned on in the owning map fragment,
 * with the response object itself left unused.
 */
package se.evrivik.lib.mfr.category;

import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;

class LocationSuccessListener implements OnSuccessListener<LocationSettingsResponse>
{
    final CategoryMapFragment owner;
    LocationSuccessListener(CategoryMapFragment aOwner)
    {
        owner = aOwner;
    }

    @Override
    public void onSuccess(LocationSettingsResponse locationSettingsResponse)
    {
        owner.setMyLocationEnabled(true);
    }
}
