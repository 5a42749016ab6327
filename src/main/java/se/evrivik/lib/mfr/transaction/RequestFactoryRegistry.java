package se.evrivik.lib.mfr.transaction;

import se.evrivik.lib.common.log.Logger;

/**
 * @brief   HTTP request factory registry.
 */
public class RequestFactoryRegistry
        extends FactoryRegistry<RequestFactory>
        implements RequestFactory {
    //----------------------------------------------------------------------------------------------
    /**
     * @brief   Create an HTTP request for a transaction.
     *
     * @param   tx      Transaction.
     * @param   request Request POJO or null if not used.
     * @return  Transaction request
     */
    @Override
    public TransactionRequest createRequest(
            final Transaction tx,
            final Payload request) {
        // The factory is chosen by the base of the transaction's GUID. The whole transaction is
        // passed on, so the factory can use the full GUID and headers.
        final RequestFactory factory = lookup(tx.getGuid().getBase());

        if (factory != null) {
            TransactionRequest      txRequest = factory.createRequest(tx, request);

            if (txRequest != null) {
                return txRequest;
            }
        } else {
            Logger.warn(String.format(
                    "No request factory (of %d) to handle transaction: %s",
                    factories.size(),
                    tx));
        }

        // Null both when no factory exists and when the factory returned nothing. Only the first
        // case is logged.
        return null;
    }
}
