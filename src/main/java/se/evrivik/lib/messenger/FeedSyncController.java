package se.evrivik.lib.messenger;

import android.content.Context;

import se.evrivik.lib.common.task.Task;
import se.evrivik.lib.mfr.registration.RegistrationRequest;

/**
 * Task that queues a request on the application's request queue once its dependency is ready.
 */
public class FeedSyncController extends Task
{
	private final Context context;

	/**
	 * Nothing is queued until DefaultPreferences reports ready, because the request is built only
	 * in onDependenciesReady().
	 */
	public FeedSyncController(Context context)
	{
		this.context = context;
		super.setDependency(DefaultPreferences.getInstance());
	}

	@Override
	public void onDependenciesReady()
	{
		// Requires the application context to be MfrApplication, or the cast fails.
		MfrApplication app = (MfrApplication) context.getApplicationContext();
		RegistrationRequest request = new RegistrationRequest(this);
		app.getRequestQueue().add(request);
	}
}
