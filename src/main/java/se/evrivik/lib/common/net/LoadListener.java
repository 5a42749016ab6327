package se.evrivik.lib.common.net;

/**
 * Prepares a load request before it is sent, e.g. with its cache policy.
 */
public interface LoadListener
{
    /**
     * Use the HTTP cache where it allows, else the server (the normal HTTP cache behaviour).
     */
    LoadListener CacheOrServer = new LoadListener()
    {
        @Override
        public void onPrepare(HttpRequestFactory.HttpRequest request)
        {
        }
    };

    void onPrepare(HttpRequestFactory.HttpRequest request);
}
