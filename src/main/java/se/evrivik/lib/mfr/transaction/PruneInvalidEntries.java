package se.evrivik.lib.mfr.transaction;

import java.util.ArrayList;

/**
 * Remove the handlers that reject the transaction when it starts.
 */
class PruneInvalidEntries implements Runnable {
    final TransactionManager owner;
    final Transaction transaction;

    PruneInvalidEntries(TransactionManager owner, Transaction transaction) {
        this.owner = owner;
        this.transaction = transaction;
    }

    @Override
    public void run() {

        // Iterate over a copy so handlers can be removed from the transaction.
        for (TransactionHandler handler : new ArrayList<TransactionHandler>(transaction.getHandlers())) {
            // Every handler present at the start gets onStart once. A handler that returns false
            // is removed from the transaction.
            if (!handler.onStart(transaction)) {
                transaction.getHandlers().remove(handler);
            }
        }
    }
}
