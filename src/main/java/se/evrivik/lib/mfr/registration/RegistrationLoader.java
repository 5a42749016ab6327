/*
 * Sends device registration requests to the server for a dispatcher. create makes empty requests
 * and merge never combines two requests. send posts each request's parameters as a form to the
 * registration URL, built from the server host, and RegistrationCallback reports the outcome to
 * the request's task. send returns false once the call is handed to the factory.
 */
package se.evrivik.lib.mfr.registration;

import android.net.Uri;

import java.util.HashMap;

import se.evrivik.lib.common.net.HttpRequestFactory;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.CompanyHeaderConnection;
import se.evrivik.lib.messenger.R;

public class RegistrationLoader
    implements
        common.event.core.dispatch.Dispatcher.Source<RegistrationRequest>
{
    private final MfrApplication app;

    public RegistrationLoader (MfrApplication app)
    {
        this.app    = app;
    }

    @Override
    public RegistrationRequest create ()
    {
        return new RegistrationRequest();
    }

    @Override
    public boolean merge (RegistrationRequest param)
    {
        return false;
    }

    @Override
    public boolean send (RegistrationRequest request)
    {
        HttpRequestFactory  factory     =
            new HttpRequestFactory(CompanyHeaderConnection.getInstance(app));
        HashMap<String, String> params  = new HashMap<String, String>();

        params.putAll(request.getParams());

        // The URL is rebuilt on each send from the current server host.
        Uri    uri  = Uri.parse(app.getString(R.string.mfr_device_registration_url_fmt,
                                              app.getServerHost()));
        HttpRequestFactory.PayloadRequest call    =
            factory.createPostForm(uri, params);

        // The callback is given the call itself so it can read the response code after execution.
        factory.execute(call, new RegistrationCallback(this, uri, call, request));

        return false;
    }
}
