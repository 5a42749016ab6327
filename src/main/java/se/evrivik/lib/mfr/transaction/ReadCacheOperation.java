/*
 * Reads a transaction's cached payload from its storage handler's database and leaves it in a
 * shared reference, which readCache reads after runDbOperation returns.
 */
package se.evrivik.lib.mfr.transaction;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads data from cache space
 */
class ReadCacheOperation implements TransactionManager.DbOperation
{
    final TransactionManager manager;
    final Transaction transaction;
    final AtomicReference result;

    ReadCacheOperation (TransactionManager manager, Transaction transaction,
                        AtomicReference result)
    {
        this.manager = manager;
        this.transaction = transaction;
        this.result = result;
    }

    @Override
    public void execute (SqliteHandler h, Database db)
    {
        Payload response = h.readCachedData (transaction, db);
        // A null payload means nothing was cached.
        result.set (response);
    }
}
