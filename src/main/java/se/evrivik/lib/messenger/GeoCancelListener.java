/*
 * Refuses a page's geolocation request when its permission dialog is cancelled.
 */
package se.evrivik.lib.messenger;

import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

class GeoCancelListener implements DialogInterface.OnCancelListener {
    final GeolocationPermissions.Callback callback;

    final String origin;

    final WebViewFragment.FragmentChromeClient owner;

    GeoCancelListener(WebViewFragment.FragmentChromeClient ownerx, GeolocationPermissions.Callback callbackx, String originx) {
        owner = ownerx;
        callback = callbackx;
        origin = originx;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Drops the client's reference to the cancelled dialog.
        owner.dialog = null;
        // The request is neither allowed nor retained, so the refusal covers only this request.
        callback.invoke(origin, false, false);
    }
}
