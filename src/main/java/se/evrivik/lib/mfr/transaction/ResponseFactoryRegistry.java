package se.evrivik.lib.mfr.transaction;

import se.evrivik.lib.common.log.Logger;

/**
 * @brief   Registry of http responders.
 */
public class ResponseFactoryRegistry
        extends FactoryRegistry<ResponseFactory>
        implements ResponseFactory {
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
    @Override
    public TransactionResult createResponse(
            final Transaction tx,
            final int statusCode,
            final byte[] data,
            final Payload fallback) {
        // The factory is chosen by the base of the transaction's GUID, as for requests.
        final ResponseFactory factory = lookup(tx.getGuid().getBase());

        if (factory != null) {
            // Data may be null, and fallback is passed through untouched. Choosing between them is
            // left to the factory.
            final TransactionResult result =
                                    factory.createResponse(tx, statusCode, data, fallback);

            if (result != null) {
                return result;
            }
        } else {
            Logger.warn(String.format(
                    "No response factory (of %d) to handle transaction: %s",
                    factories.size(),
                    tx));
        }

        // Null both when no factory exists and when the factory returned nothing. Only the first
        // case is logged.
        return null;
    }
}
