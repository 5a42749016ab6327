/*
 * Starts a held intent once a permission request settles, through the retained fragment: the
 * intent runs unchanged if granted and as a dial action if denied.
 */
package se.evrivik.lib.messenger;

import android.content.Intent;

/**
 * Listener bound to the retained dialer fragment instance.
 */
class PermissionResultHandler extends RetainedPermissionFragment.NoOpPermissionCallback {
   final WebAppFragment host;

   final RetainedPermissionFragment dialer;

   final Intent intent;

   PermissionResultHandler(WebAppFragment h, RetainedPermissionFragment d, Intent i) {
      this.host = h;
      this.dialer = d;
      this.intent = i;
   }

   @Override
   public void onPermissionsGranted(String[] permissions, int resultCode) {
      dialer.startActivity(intent);
   }

   @Override
   public void onPermissionsDenied(String[] permissions, int resultCode) {
      // Changes the shared intent in place, and ACTION_DIAL only opens the dialer with the number,
      // so it needs no call permission.
      intent.setAction(Intent.ACTION_DIAL);
      dialer.startActivity(intent);
   }
}
