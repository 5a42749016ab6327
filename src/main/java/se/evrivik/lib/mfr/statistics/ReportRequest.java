/*
 * Task that POSTs a JSON body to a URI. It declares the DefaultPreferences instance as its only
 * dependency. Once dependencies are ready it builds and executes the request, and
 * SendResultCallback then completes or fails this task.
 */
package se.evrivik.lib.mfr.statistics;

import android.net.Uri;

import se.evrivik.lib.common.net.HttpRequestFactory;
import se.evrivik.lib.common.net.HttpRequestListener;
import se.evrivik.lib.common.task.Resource;
import se.evrivik.lib.common.task.Task;
import se.evrivik.lib.messenger.DefaultPreferences;

public class ReportRequest extends Task
{
	private final HttpRequestFactory queue;
	private final Uri uri;
	private final String body;
	private final Resource[] policies;

	public ReportRequest(Uri uri, HttpRequestListener webSettings, String body)
	{
		this.uri = uri;
		this.body = body;
		this.policies = new Resource[]
		{ DefaultPreferences.getInstance() };
		this.queue = new HttpRequestFactory(webSettings);
	}

	@Override
	protected Resource[] getDependencies()
	{
		return policies;
	}

	@Override
	protected Resource getDependency()
	{
		return null;
	}

	@Override
	public void onDependenciesReady()
	{
		// The request is created only here, after dependencies are ready, so nothing is sent
		// before then.
		HttpRequestFactory.PayloadRequest request = queue.createPostJson(uri, body);

		queue.execute(request, new SendResultCallback(this));
	}

	@Override
	public void onDependencyFailed()
	{
	}
}
