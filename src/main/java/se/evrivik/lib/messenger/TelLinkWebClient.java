/*
 * Intercepts tel: links in the web view and turns each into a phone intent, which the host
 * fragment runs together with any permission it needs. Every other URL goes to the base client.
 */
package se.evrivik.lib.messenger;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

/**
 * Special web client to handle tel: links according to the CONFIRM, DIAL and DIRECT query parameters.
 *
 * All other URLs are delegated to the base client.
 */
class TelLinkWebClient extends WebViewFragment.FragmentWebViewClient {
   final WebAppFragment host;

   TelLinkWebClient(WebAppFragment h, WebViewFragment baseFragment) {
      super(baseFragment);
      this.host = h;
   }

   @SuppressWarnings("StringConcatenationMissingWhitespace")
   @Override
   public boolean shouldOverrideUrlLoading(WebView view, String url) {
      boolean handled = true;
      if (url.startsWith("tel:")) {
         Uri uri = Uri.parse(url);

         String[] permissions = null;

         Intent intent = null;
         // Everything after the first '?' is the mode: tel:123?direct gives the query "direct",
         // and the number URI is then rebuilt from the part before the '?'.
         String query = url.indexOf('?') < 0 ? null : url.substring(url.indexOf('?') + 1);
         if (query != null) {
            uri = Uri.parse(url.substring(0, url.indexOf('?')));
            if (query.equalsIgnoreCase("DIAL")) {
               intent = new Intent(Intent.ACTION_DIAL, uri);
            } else if (query.equalsIgnoreCase("DIRECT")) {
               intent = new Intent(Intent.ACTION_CALL, uri);
               // Only DIRECT asks for CALL_PHONE, and the other modes pass null permissions.
               permissions = new String[]{Manifest.permission.CALL_PHONE};
            } else if (query.equalsIgnoreCase("CONFIRM")) {
               intent = new Intent(Intent.ACTION_DIAL, uri);
            }
         }
         // With no query or an unknown mode, it falls back to a plain view intent on the number
         // URI, without any query.
         if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, uri);
         }
         host.requestPermissionsAndRun(permissions, intent);
      } else {
         handled = super.shouldOverrideUrlLoading(view, url);
      }
      return handled;
   }
}
