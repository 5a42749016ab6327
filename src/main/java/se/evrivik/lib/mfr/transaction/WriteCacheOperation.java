/*
 * Reads a transaction's outgoing data from its storage handler's database and leaves it in a
 * shared reference, from which completeWithServer passes it to the request builder.
 */
package se.evrivik.lib.mfr.transaction;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the outgoing data of a transaction
 */
class WriteCacheOperation implements TransactionManager.DbOperation
{
    final TransactionManager manager;
    final Transaction transaction;
    final AtomicReference result;

    WriteCacheOperation (TransactionManager manager, Transaction transaction,
                         AtomicReference result)
    {
        this.manager = manager;
        this.transaction = transaction;
        this.result = result;
    }

    @Override
    public void execute (SqliteHandler h, Database db)
    {
        Payload response = h.readServerData (transaction, db);
        // A null value leaves the request builder without source data.
        result.set (response);
    }
}
