package se.evrivik.lib.mfr.transaction;

/**
 * Represents a response that can be provided by a transaction. The Payload object
 * is provided to indicate the data that was returned.
 */
public interface TransactionResult
{
    /**
     * Checked only for non-cacheable results.
     */
    boolean isRetryable ();

    /**
     * Cacheable results are written to the DB through DispatchAction.
     */
    boolean isCacheable ();

    Payload getData ();

    interface ResultListener
    {
        void onResult (boolean result);
    }

    /***********************************************************************
     * Adds a listener for the response
     */
    void addListener (ResultListener listener);
}
