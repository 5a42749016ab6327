/*
 * Reacts to the result of installing the security provider. Success is only logged. On failure,
 * Play services shows its own resolution dialog when the error is user-resolvable; otherwise the
 * activity shows its own error. Either way, the failure is then logged with its code and message.
 */
package se.evrivik.lib.messenger;

import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import se.evrivik.lib.common.log.Logger;

/**
 * Object responsible for reacting to security provider installation success or failure.
 */
class SecurityInstallCallback implements com.google.android.gms.security.ProviderInstaller.ProviderInstallListener {
   final MainActivity owner;

   SecurityInstallCallback(MainActivity o) {
      this.owner = o;
   }
   
   @Override
   public void onProviderInstalled() {
      Logger.info("Security provider installation successful.");
   }

   @Override
   public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
      GoogleApiAvailability ga = GoogleApiAvailability.getInstance();
      boolean isRecoverable = ga.isUserResolvableError(errorCode);
      // If the errorCode is user recoverable, prompt the user for an action
      if (isRecoverable) {
         // The dialog's result comes back to the activity under securityProviderRequestCode, and
         // the cancel listener is given this callback.
         ga.showErrorDialogFragment(
               owner, errorCode, MainActivity.securityProviderRequestCode,
               new CancelListener(this)
         );
      } else {
         owner.showSecurityProviderError();
      }

      // Runs on both failure branches, after the dialog or the error has been requested.
      Logger.error(
            "Security provider was not installed: errorCode="
            + errorCode
            + ", isUserResolvableError="
            + isRecoverable
            + ", message="
            + ga.getErrorString(errorCode)
      );
   }
}
