package se.evrivik.lib.mfr.transaction;

/**
 * @brief   Creates a HTTP response POJO for a transaction.
 */
public interface ResponseFactory {
    /**
     * @brief   Create the response POJO.
     *
     *  Create the POJO to return from the transaction response.
     *
     * @param   tx          Originating transaction.
     * @param   statusCode  HTTP status code.
     * @param   data        Data. Null if there is no data.
     * @param   fallback    Fallback data.
     * @return  Handler response POJO.
     */
    TransactionResult createResponse(final Transaction tx,
                                     final int statusCode,
                                     final byte[] data,
                                     final Payload fallback);
}
