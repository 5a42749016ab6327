package se.evrivik.lib.mfr.transaction;

/**
 * @brief   HTTP response wrapper.
 */
public class HttpResponse
        implements TransactionResult {
    //----------------------------------------------------------------------------------------------
    /**
     * Response data.
     */
    private Payload data;

    /**
     * Fallback data.
     */
    private Payload fallbackData;

    /**
     * Status code of HTTP connection.
     */
    private int     statusCode;

    //----------------------------------------------------------------------------------------------
    /**
     * @brief   Add listener of changes to the transaction result.
     *
     *  The default is to do nothing.
     *
     * @param   listener    Listener instance.
     */
    @Override
    public void addListener(final ResultListener listener) {
        // The listener is called at once with false and is not stored, so it gets no later
        // notifications.
        listener.onResult(false);
    }

    /**
     * @brief   Get primary data.
     *
     * @return  Data instance
     */
    @Override
    public Payload getData() {
        // The fallback is used only when data is null. Any non-null data, even an empty payload,
        // hides it.
        return data != null ? data : fallbackData;
    }

    /**
     * @brief   Test if the result is for a transaction that may be cached.
     *
     * @return  True if the status code is in the 2xx range.
     */
    @Override
    public boolean isCacheable() {
        // 204 is cacheable; 304 and 404 are not.
        return statusCode >= 200
            &&  statusCode < 300;
    }

    /**
     * @brief   Test if the result is for a failing transaction that must be retried.
     *
     * @return  True if there is no status code or the status code is in the 5xx range.
     */
    @Override
    @SuppressWarnings("RedundantIfStatement")
    public boolean isRetryable() {
        // 0 is also the value when no status code was ever set. A response that never got a status
        // is therefore retried.
        if (statusCode <= 0) {
            return true;
        }

        // 503 is retried. 4xx codes such as 404 fall through to false.
        if (statusCode >= 500 && statusCode < 600) {
            return true;
        }

        return false;
    }

    /**
     * @brief   Set primary data.
     *
     * @param   data    Data instance.
     */
    public void setData(final Payload data) {
        this.data = data;
    }

    /**
     * @brief   Set fallback data.
     *
     * @param   fallbackData    Fallback data.
     */
    public void setFallbackData(final Payload fallbackData) {
        this.fallbackData = fallbackData;
    }

    /**
     * @brief   Set HTTP status code.
     *
     * @param   statusCode  HTTP status code.
     */
    public void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }
}
