/*
 * Completes or fails a registration request's task once the server answers. The HTTP response code
 * of the executed call decides: a success code completes the task and any other code fails it. A
 * request created without a task gets no further action.
 */
package se.evrivik.lib.mfr.registration;

import android.net.Uri;

import se.evrivik.lib.common.net.BaseRequestFactory;
import se.evrivik.lib.common.net.HttpRequestFactory;
import se.evrivik.lib.common.task.Task;

class RegistrationCallback
    implements
        BaseRequestFactory.ResponseCallback
{
    final RegistrationLoader loader;

    final RegistrationRequest request;

    final BaseRequestFactory.Executable executable;

    final Uri uri;

    RegistrationCallback (RegistrationLoader loader, Uri uri,
                          BaseRequestFactory.Executable exe,
                          RegistrationRequest req)
    {
        this.loader     = loader;
        this.uri        = uri;
        this.executable = exe;
        this.request    = req;
    }

    @Override
    public void onResponse (String result)
    {
        Task    task = request.getTask();

        if (task != null)
        {
            // The response body is not read; only the code held by the executable is checked.
            if (HttpRequestFactory.isSuccessCode(executable.getResponseCode()))
            {
                task.complete();
            }
            else
            {
                task.fail();
            }
        }
    }
}
