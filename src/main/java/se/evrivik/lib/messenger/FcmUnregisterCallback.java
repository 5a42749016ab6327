/*
 * Receives the server's answer to the unregister request sent by FcmUnregistrar and finishes or
 * fails that task. The registration id is kept only so it can be logged.
 */
package se.evrivik.lib.messenger;

import android.content.Context;

import se.evrivik.lib.common.net.BaseRequestFactory;
import se.evrivik.lib.common.log.Logger;

/** Asynchronous unregister result callback class. */
class FcmUnregisterCallback implements BaseRequestFactory.ResponseCallback {
	final FcmUnregistrar owner;
	final Context context;
	final String registrationId;

	FcmUnregisterCallback(FcmUnregistrar owner, Context context, String registrationId) {
		this.owner = owner;
		this.context = context;
		this.registrationId = registrationId;
	}

	@Override
	public void onResponse(String result) {
		// Any non-null result, even an empty string, counts as success. Only null counts as
		// failure.
		boolean ok = (result != null);
		if (ok) {
			// The registered flag is cleared before complete() so anything run after the task sees
			// the device as unregistered.
			PushUtils.setRegisteredOnServer(context, false);
			owner.complete();
			Logger.info("FCM device unregistered from server: registrationId=" + registrationId);
		} else {
			Logger.warn("Could not unregister FCM device from server: registrationId=" + registrationId);
			owner.fail();
		}
	}
}
