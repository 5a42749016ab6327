/*
 * Runs an HTTP GET for one URI on an AsyncTask, keeps the status code, and lets a subclass turn
 * the response bytes into a result through decode. doInBackground fetches and decodes off the UI
 * thread; onPostExecute reports the finished loader to an optional callback.
 */
package se.evrivik.lib.common.net;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Executor;

import se.evrivik.lib.common.log.Logger;

public class UriLoader<R> extends AsyncTask<Void, Void, R>
{
    private static final boolean DEBUG = false;

    private final LoadCallback<R> callback;

    protected final HttpRequestListener httpListener;
    
    private final Uri uri;

    /**
     * Written on the background thread by fetchBytes; read it after the task completes.
     */
    private int responseCode;

    private final LoadListener requestCallback;

    protected UriLoader(Uri uri, LoadCallback<R> callback,
            HttpRequestListener httpRequestListener, LoadListener requestCallback)
    {
        if (DEBUG)
            Logger.debug("New loader for: " + uri);

        this.uri = uri;
        this.callback = callback;
        this.httpListener = httpRequestListener;
        this.requestCallback = requestCallback;
    }
    
    @SuppressWarnings("unchecked")
    public AsyncTask<?, ?, ?> executeParallel()
    {
        // Looked up reflectively; falls back to serial execution when unavailable.
        try
        {
            // getField finds the public static THREAD_POOL_EXECUTOR inherited from AsyncTask;
            // running on it lets loaders execute in parallel instead of one after another.
            Field executorField = UriLoader.class
                    .getField("THREAD_POOL_EXECUTOR");

            Method executeOnExecutor = UriLoader.class.getMethod(
                    "executeOnExecutor", new Class<?>[] {
                            Executor.class, Object[].class });

            return (AsyncTask<?, ?, ?>) executeOnExecutor.invoke(this,
                    (Executor) executorField.get(null),
                    null);
        }
        catch (Exception e)
        {
        }

        return super.execute();
    }
    
    public int getResponseCode()
    {
        return responseCode;
    }

    public Uri getUri()
    {
        return this.uri;
    }

    @Override
    protected void onPostExecute(R result)
    {
        if (callback != null)
            callback.onLoadComplete(this);
    }

    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected R doInBackground(Void... params)
    {
        // A failed fetch yields null bytes, so decode must accept null.
        byte[] bytes = fetchBytes(getUri(), null);
        return decode(bytes);
    }

    protected byte[] fetchBytes(Uri uri, Map<String,String> queryParameters)
    {
        HttpRequestFactory.HttpRequest get = new HttpRequestFactory(httpListener).createGet(uri, null);
        
        if(queryParameters != null){
            for(Map.Entry<String, String> e : queryParameters.entrySet())
                get.setHeader(e.getKey(), e.getValue());
        }

        // The load listener receives the prepared request before it is sent.
        if(requestCallback != null) requestCallback.onPrepare(get);
        
        get.setBinary(true);
        try
        {
            get.execute();
        }
        catch (IOException e)
        {
            // Failures are logged, not thrown; the status code and the body, null if none was
            // read, are still returned.
            Logger.warn("HTTP GET request failed, response code: " + get.getResponseCode(), e);
        }

        responseCode = get.getResponseCode();
        return get.getBody();
    }

    protected R decode(byte[] bytes)
    {
        // The base loader produces no result; subclasses override this to build one from the
        // bytes.
        return null;
    }

    public static interface LoadCallback<R>
    {
        void onLoadComplete(UriLoader<R> loader);
    }
}
