/*
 * Hooks run on each connection before sending and after reading the response code.
 */
package se.evrivik.lib.common.net;

import java.net.HttpURLConnection;

public interface HttpRequestListener
{
    void beforeRequest(HttpURLConnection httpUrlConnection);

    void afterResponse(HttpURLConnection httpUrlConnection);
}
