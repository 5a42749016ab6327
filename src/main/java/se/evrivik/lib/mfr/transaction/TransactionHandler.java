package se.evrivik.lib.mfr.transaction;

/**
 * @brief   Defines a listener for transaction callbacks.
 */
public interface TransactionHandler {
    /**
     * @brief   Cache a payload from a request.
     *
     * @param   tx          Transaction instance.
     * @param   payload     Payload instance.
     * @return  True if the payload was successfully cached.
     */
    boolean onCachedData(Transaction tx, Payload payload);

    /**
     * @brief   Cancel the specified transaction handled by this handler.
     *
     * @param   tx  Transaction instance.
     * @return  True if handled.
     */
    @SuppressWarnings("unused")
    boolean onCancel(Transaction tx);

    /**
     * @brief   Handle a response.
     *
     * @param   tx      Transaction instance.
     * @param   result  Result.
     * @return  True if the response is consumed by the handler.
     */
    boolean onResponse(Transaction tx, TransactionResult result);

    /**
     * @brief   Notify handler that a transaction is to be started.
     *
     * @param   tx      Transaction instance.
     * @return  True if this transaction shall be accepted and started, otherwise false.
     */
    boolean onStart(Transaction tx);
}
