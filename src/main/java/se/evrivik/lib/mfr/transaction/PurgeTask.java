package se.evrivik.lib.mfr.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the handlers with stored data from the cache and removes those that return false
 */
class PurgeTask implements Runnable
{
    final TransactionManager manager;               // The manager
    final Transaction transaction;                  // The transaction
    final Payload result;                           // The result

    PurgeTask (TransactionManager manager, Transaction transaction, Payload result)
    {
        this.manager = manager;
        this.transaction = transaction;
        this.result = result;
    }

    @Override
    public void run ()
    {
        // Copied first so handlers returning false can be dropped from the live list during the
        // loop.
        List<TransactionHandler> handlers = new ArrayList<> (transaction.getHandlers ());
        for (TransactionHandler handler: handlers)
        {
            // The transaction itself stays queued; only its handler list changes.
            if (handler.onCachedData (transaction, result) == false)
                transaction.getHandlers ().remove (handler);
        }
    }
}
