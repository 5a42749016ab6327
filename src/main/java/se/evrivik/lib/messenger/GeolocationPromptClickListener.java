/*
 * Dialog button listener that grants a page's geolocation request: it clears the chrome client's
 * dialog reference and then invokes the callback for the origin with allow and retain both true,
 * so WebView keeps the grant beyond the page.
 */
package se.evrivik.lib.messenger;

import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

class GeolocationPromptClickListener implements DialogInterface.OnClickListener {
    final GeolocationPermissions.Callback callback;

    final String origin;

    final WebViewFragment.FragmentChromeClient owner;

    GeolocationPromptClickListener(WebViewFragment.FragmentChromeClient ownerx, GeolocationPermissions.Callback callbackx, String originx) {
        owner = ownerx;
        callback = callbackx;
        origin = originx;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.dialog = null;
        callback.invoke(origin, true, true);
    }
}
