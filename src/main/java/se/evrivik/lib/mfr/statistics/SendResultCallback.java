/*
 * Maps an HTTP response to the outcome of its ReportRequest: a non-null body completes the task,
 * and a null one fails it.
 */
package se.evrivik.lib.mfr.statistics;

import se.evrivik.lib.common.net.BaseRequestFactory;

class SendResultCallback implements BaseRequestFactory.ResponseCallback
{
	final ReportRequest request;

	SendResultCallback(ReportRequest request)
	{
		this.request = request;
	}

	@Override
	public void onResponse(String string)
	{
		if (string != null)
		{
			request.complete();
		} else
		{
			request.fail();
		}
	}
}
