package se.evrivik.lib.mfr.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the handlers when the transaction has been completed, removes those that return false
 * and removes the transaction
 */
class FinishTask implements Runnable
{
    final TransactionManager manager;                       // The manager
    final Transaction transaction;                          // The transaction
    final TransactionResult response;

    FinishTask (TransactionManager manager, Transaction transaction,
                TransactionResult response)
    {
        this.manager = manager;
        this.transaction = transaction;
        this.response = response;
    }

    @Override
    public void run ()
    {
        // Iterates over a copy so handlers returning false can be removed from the live list
        // during the loop.
        List<TransactionHandler> handlers = new ArrayList<> (transaction.getHandlers ());
        for (TransactionHandler handler: handlers)
        {
            if (handler.onResponse (transaction, response) == false)
                transaction.getHandlers ().remove (handler);
        }
        // Removal happens only after every handler has seen the response, and it reschedules
        // processing if the queue still has items.
        manager.removeCompleted (transaction);
    }
}
