package se.evrivik.lib.messenger;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import se.evrivik.lib.common.net.BaseRequestFactory;
import se.evrivik.lib.common.net.HttpRequestFactory;
import se.evrivik.lib.common.task.Resource;
import se.evrivik.lib.common.task.Task;

// Task that asks the MfR server to unregister this device.  The endpoint URL
// is built from the server host, an empty form is posted and, once a
// response arrives, the task completes and the default preferences are
// notified.

/**
 * Sends the device unregistration request to an MfR server.
 */
public class DeviceUnregistrar extends Task
{
    private final Context context;

    /**
     * Creates a new {@code DeviceUnregistrar} that is dependent on the
     * supplied {@link Resource}s as well as the {@link UnregistrationDependency}
     * and the {@link PushDependency} (if push is enabled).
     *
     * @param context     A valid {@link Context}.
     * @param resources   Any resources that must be ready before this operation
     *                    can continue.
     */
    public DeviceUnregistrar(Context context, Resource... resources)
    {
        this.context = context;

        // When push is enabled, the caller's resources get one extra slot at the end, holding
        // SharedHelperO's instance. Otherwise the array is passed through as given.
        if (MainActivity.isPushEnabled(context))
        {
            if (resources == null)
            {
                // A null varargs array becomes a one-element array whose only entry is the push
                // dependency set below.
                resources = new Resource[1];
            } else
            {
                // The resources are copied into a new array one slot longer, so the caller's array
                // is never written to. For example, 2 resources become 3, and the last slot is
                // left for the push dependency.
                Resource[] tmp = new Resource[resources.length + 1];

                System.arraycopy(resources, 0, tmp, 0, resources.length);
                resources = tmp;
            }

            resources[resources.length - 1] = SharedHelperO.getInstance();
        }

        setDependencies(resources);
        setDependency(SharedHelperB.getInstance());
    }

    @Override
    public void onDependenciesReady()
    {
        final MfrApplication app = MfrApplication.getInstance();
        final HttpRequestFactory httpRequestFactory = new HttpRequestFactory
            (CompanyHeaderConnection.getInstance(context));

        // Construct the main request
        final Uri uri = Uri.parse(app.getString
            (R.string.mfr_device_unregistration_url_fmt, app.getServerHost
                ()));
        // The form carries no fields. The server host in the URL is the only input to the request.
        final Map<String, String> parameters = new HashMap<>();


        // Send the request
        httpRequestFactory.send(httpRequestFactory.createPostForm(uri,
            parameters), new BaseRequestFactory
            .ResponseCallback()
        {
            @Override
            public void onResponse(String responseValue)
            {
                // responseValue is not inspected. Whatever value the callback receives completes
                // the task, and only then are the preferences told the device is unregistered.
                complete();
                DefaultPreferences.getInstance().onDeviceUnregistered();
            }
        });
    }

}
