/*
 * Runs a task that removes this device's FCM registration from the server. The TaskManager calls
 * onDependenciesReady once SharedHelperO is ready. The task then either completes at once, when no
 * registration id is stored, or posts a form request whose FcmUnregisterCallback later calls
 * complete() or fail().
 */
package se.evrivik.lib.messenger;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import se.evrivik.lib.common.net.HttpRequestFactory;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.task.Task;
import se.evrivik.lib.common.task.TaskManager;

/**
 * Singleton task for unregistering an FCM device from the server.
 */
public class FcmUnregistrar extends Task {

	private static FcmUnregistrar instance;

	/** Get the singleton instance. */
	public static FcmUnregistrar getInstance(Context context) {
		// The first caller's context is kept for the life of the singleton. Contexts passed in
		// later calls are ignored.
		if (instance == null) {
			instance = new FcmUnregistrar(context);
		}
		return instance;
	}

	private final Context context;

	private FcmUnregistrar(Context context) {
		this.context = context;
		// The task manager and dependency must be set before the task can run. Without the
		// dependency, onDependenciesReady has nothing to wait for.
		setManager(TaskManager.getInstance());
		setDependency(SharedHelperO.getInstance());
	}

	@Override
	public void onDependenciesReady() {
		String registrationId = PushUtils.getRegistrationId(context);
		// A null or empty id means there is nothing to unregister, so no request is made.
		if (TextUtils.isEmpty(registrationId)) {
			Logger.info("Unregistration not needed - missing registrationId");
			complete();
		} else {
			unregister(context, registrationId);
		}
	}

	private void unregister(Context context, String registrationId) {
		HttpRequestFactory httpClient = new HttpRequestFactory(
				CompanyHeaderConnection.getInstance(context));
		Logger.info("Attempting to unregister FCM device from server: registrationId=" + registrationId);
		HashMap<String, String> requestParams = new HashMap<>();
		FcmUnregistrar.putRequestParams(context, registrationId, requestParams);
		MfrApplication app = (MfrApplication) context.getApplicationContext();
		String host = app.getServerHost();
		// The URL comes from a format string resource filled with the application's server host.
		Uri url = Uri.parse(context.getString(R.string.mfr_push_unregistration_url_fmt, host));
		httpClient.execute(httpClient.createPostForm(url, requestParams),
				new FcmUnregisterCallback(this, context, registrationId));
	}

	private static void putRequestParams(Context context, String registrationId, Map<String, String> requestParams) {
		MfrApplication app = (MfrApplication) context.getApplicationContext();
		String clientId = app.getClientId();
		// These three form fields make up the whole request body: the client id, the fixed type,
		// and the registration id.
		requestParams.put("company_name", clientId);
		requestParams.put("type", "FCM");
		requestParams.put("identifier", registrationId);
	}
}
