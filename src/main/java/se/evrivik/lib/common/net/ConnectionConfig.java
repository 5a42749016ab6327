package se.evrivik.lib.common.net;

import android.content.Context;

import java.net.HttpURLConnection;

/**
 * Settings applied to every connection of the requests that use it; subclasses
 * add their own in {@link #configure(HttpURLConnection)}.
 */
public class ConnectionConfig implements HttpRequestListener
{
    protected final Context context;

    protected ConnectionConfig(Context context)
    {
        this.context = context;
    }

    /**
     * Applies the settings to a connection before it is opened.
     *
     * @param connection The connection.
     */
    public void configure(HttpURLConnection connection)
    {
    }

    @Override
    public void beforeRequest(HttpURLConnection httpUrlConnection)
    {
        configure(httpUrlConnection);
    }

    @Override
    public void afterResponse(HttpURLConnection httpUrlConnection)
    {
    }
}
