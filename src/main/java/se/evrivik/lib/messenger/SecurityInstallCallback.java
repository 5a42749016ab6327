package se.evrivik.lib.messenger;

import android.content.Intent;

import c.a.a.a.c.g;
import se.evrivik.lib.common.LogUtil;

/**
 * Object responsible for reacting to security provider installation success or failure.
 */
class SecurityInstallCallback implements c.a.a.a.f.a_2.a_3 {
   final MainActivity owner;

   SecurityInstallCallback(MainActivity o) {
      this.owner = o;
   }
   
   @Override
   public void a() {
      LogUtil.Logger.info("Security provider installation successful.");
   }

   @Override
   public void a(int errorCode, Intent recoveryIntent) {
      g ga = g.a();
      boolean isRecoverable = ga.c(errorCode);
      // If the errorCode is user recoverable, prompt the user for an action
      if (isRecoverable) {
         ga.b(
               owner, errorCode, MainActivity.securityProviderRequestCode,
               new CancelListener(this)
         );
      } else {
         owner.showSecurityProviderError();
      }

      LogUtil.Logger.e(
            "Security provider was not installed: errorCode="
            + errorCode
            + ", isUserResolvableError="
            + isRecoverable
            + ", message="
            + ga.b(errorCode)
      );
   }
}
