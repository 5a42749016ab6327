package se.evrivik.lib.mfr.transaction;

/**
 * @brief   HTTP request factory API.
 */
public interface RequestFactory {

    /**
     * @brief   Create an HTTP request for a transaction.
     *
     * @param   tx      Transaction.
     * @param   request Request POJO or null if not used.
     * @return  Transaction request
     */
    TransactionRequest createRequest(final Transaction tx,
                                     final Payload request);
}
