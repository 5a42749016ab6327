package se.evrivik.lib.mfr.category;

import android.content.IntentSender;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnFailureListener;

/**
 * Handles a failed location settings check. Only resolvable failures are acted on; any other
 * failure leaves the my-location layer as it was.
 */
class LocationFailureListener implements OnFailureListener
{
    final CategoryMapFragment owner;
    LocationFailureListener(CategoryMapFragment aOwner)
    {
        owner = aOwner;
    }

    @Override
    public void onFailure(Exception exception)
    {
        if (exception instanceof ResolvableApiException)
        {
            // Location settings are not satisfied, but this can be fixed
            // by showing the user a dialog.
            try {
                // Show the dialog that lets the user change the location settings.
                ResolvableApiException resolvable = (ResolvableApiException) exception;
                // The request code sends the dialog's result back to the owning fragment's
                // onActivityResult.
                owner.startIntentSenderForResult(resolvable.getResolution().getIntentSender(), CategoryMapFragment.REQUEST_LOCATION_SETTINGS, null, 0, 0, 0, null);
            } catch (IntentSender.SendIntentException sendEx) {
                // Ignore the error.
            }
        }
    }
}
