/*
 * Turns the end of an authentication flow into an activity result. The request, request code and
 * intent given at construction are passed unchanged to the host's deliverResult: with RESULT_OK
 * when the flow completes and with RESULT_CANCELED when it is cancelled.
 */
package se.evrivik.lib.mfr.auth;

import android.app.Activity;
import android.content.Intent;

import se.evrivik.lib.messenger.TaskHelper;

public class ActivityResultAction
  implements AuthListener
{
    private final Intent                data;
    private final int                   requestCode;
    private final TaskHelper.TaskClientId  request;
    private final TaskHelper            host;

    public ActivityResultAction(TaskHelper host, TaskHelper.TaskClientId request, int requestCode, Intent intent)
    {
        this.host = host;
        this.request = request;
        this.requestCode = requestCode;
        this.data = intent;
    }

    @Override
    public void onCancelled()
    {
        host.deliverResult(request, requestCode, Activity.RESULT_CANCELED, data);
    }

    @Override
    public void onCompleted()
    {
        host.deliverResult(request, requestCode, Activity.RESULT_OK, data);
    }
}
