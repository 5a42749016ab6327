package se.evrivik.lib.common.net;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import se.evrivik.lib.common.log.Logger;

/**
 * Runs requests, either on the calling thread or on a worker thread with the
 * response delivered on the main thread.
 */
public class BaseRequestFactory
{
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public BaseRequestFactory()
    {
    }

    /**
     * Runs the request on a worker thread; the callback gets the response body
     * on the main thread, or null if the request failed or got no 2xx answer.
     */
    public void execute(final Executable request, final ResponseCallback callback)
    {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final String response = readResponse(request);
                if (callback != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.onResponse(response);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same as {@link #execute(Executable, ResponseCallback)}.
     */
    public void send(Executable request, ResponseCallback callback)
    {
        execute(request, callback);
    }

    /**
     * Runs the request on the calling thread.
     *
     * @return The response body on a 2xx answer, else null.
     */
    public String send(Executable request)
    {
        return readResponse(request);
    }

    /**
     * Runs the request on the calling thread.
     *
     * @return The response body on a 2xx answer, else null.
     */
    public String readResponse(Executable request)
    {
        try
        {
            String body = request.execute();
            if (HttpRequestFactory.isSuccessCode(request.getResponseCode()))
                return body != null ? body : "";
        }
        catch (IOException e)
        {
            Logger.warn("Request failed: " + request, e);
        }
        return null;
    }

    /**
     * A request that can be run.
     */
    public interface Executable
    {
        /**
         * Runs the request.
         *
         * @return The response body, or null.
         */
        String execute() throws IOException;

        /**
         * @return HTTP response code of the last run, -1 if none.
         */
        int getResponseCode();
    }

    /**
     * Receiver of the response of an asynchronous request.
     */
    public interface ResponseCallback
    {
        /**
         * @param response Response body on a 2xx answer, else null.
         */
        void onResponse(String response);
    }
}
