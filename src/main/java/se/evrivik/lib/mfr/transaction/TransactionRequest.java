package se.evrivik.lib.mfr.transaction;

/**
 * Represents a transaction request that can be executed by TransactionManager
 */
public interface TransactionRequest
{
    /**
     * executeRequest only sends HttpRequest implementations; any other type yields code -1.
     */
    String getContentType ();

    String getMethod ();

    android.net.Uri getUri ();
}
