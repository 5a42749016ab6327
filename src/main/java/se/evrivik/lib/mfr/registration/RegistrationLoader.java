package se.evrivik.lib.mfr.registration;

import android.net.Uri;

import java.util.HashMap;

import se.evrivik.lib.common.net.HttpRequestFactory;
import se.evrivik.lib.messenger.App;
import se.evrivik.lib.messenger.CompanyHeaderConnection;
import se.evrivik.lib.messenger.StringIds;

public class RegistrationLoader
    implements
        common.event.core.dispatch.Dispatcher.Source<RegistrationRequest>
{
    private final App  app;

    public RegistrationLoader (App app)
    {
        this.app    = app;
    }

    @Override
    public RegistrationRequest a ()
    {
        return new RegistrationRequest();
    }

    @Override
    public boolean a (RegistrationRequest param)
    {
        return false;
    }

    @Override
    public boolean b (RegistrationRequest request)
    {
        HttpRequestFactory  factory     =
            new HttpRequestFactory(CompanyHeaderConnection.getInstance(app));
        HashMap<String, String> params  = new HashMap<String, String>();

        params.putAll(request.getParams());

        Uri    uri  = Uri.parse(app.getString(StringIds.mfr_device_registration_url_fmt,
                                              app.getServerHost()));
        HttpRequestFactory.PayloadRequest call    =
            factory.createPostForm(uri, params);

        factory.execute(call, new RegistrationCallback(this, uri, call, request));

        return false;
    }
}
