package se.evrivik.lib.mfr.transaction;

import android.net.Uri;

import se.evrivik.lib.common.net.HttpRequestListener;

/**
 * @brief   HTTP request wrapper.
 */
public class HttpRequest
        implements TransactionRequest {
    //----------------------------------------------------------------------------------------------
    /**
     * Body.
     */
    private byte[]                  bodyBytes;

    /**
     * Body handler.
     */
    private HttpRequestListener     body;

    /**
     * Type of content in body.
     */
    private String                  contentType = "application/octet-stream";

    /**
     * Request method. = GET or POST.
     */
    private String                  method = "GET";

    /**
     * The request timeout in milliseconds.
     */
    private long                    timeoutMillis = 60000;

    /**
     * URI to use in request.
     */
    private Uri                     uri;

    //----------------------------------------------------------------------------------------------
    /**
     * @brief   Get body.
     *
     * @return  Body.
     */
    @SuppressWarnings("unused")
    public HttpRequestListener getBody() {
        return body;
    }

    /**
     * @brief   get body bytes.
     *
     * @return  Body bytes or null.
     */
    public byte[] getBodyBytes() {
        // This class has no setter for the bytes, so they remain null unless assigned elsewhere in
        // the class.
        return bodyBytes;
    }

    /**
     * @brief   Get content type.
     *
     * @return  Request content type to return to Android transport layer.
     */
    @Override
    public String getContentType() {
        // Stays "application/octet-stream" because this class has no setter for it.
        return contentType;
    }

    /**
     * @brief   Get request method from Android transport layer.
     *
     * @return  Method name.
     */
    @Override
    public String getMethod() {
        // Stays "GET" because this class has no setter for it.
        return method;
    }

    /**
     * @brief   Get URI.
     *
     * @return  URI.
     */
    @Override
    public Uri getUri() {
        // Null until setUri is called.
        return uri;
    }

    /**
     * @brief   Set the body.
     *
     * @param   body    Body.
     */
    public void setBody(final HttpRequestListener body) {
        // The listener and the byte body are held separately; setting one leaves the other as it
        // was.
        this.body = body;
    }

    /**
     * @brief   Set the request URI.
     *
     * @param   uri URI instance.
     */
    public void setUri(final Uri uri) {
        this.uri = uri;
    }
}
