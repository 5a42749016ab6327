/*
 * Wraps one DbOperation as a database transaction body for runDbOperation and turns its outcome
 * into a boolean. A normal return gives true. Any exception gives false and is logged with the
 * current attempt number.
 */
package se.evrivik.lib.mfr.transaction;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import se.evrivik.lib.common.log.Logger;

/**
 * Runs a DB operation once and logs a failed attempt
 */
class DbAccessRetry implements Database.TransactionBody
{
    final TransactionManager manager;                       // The manager
    final TransactionManager.DbOperation operation;                   // The action to be executed
    final SqliteHandler handler;                            // The DB handler
    /**
     * Owned and advanced by runDbOperation before each call; it is only read here, for the log.
     */
    final AtomicInteger attempts;                           // Attempt counter

    DbAccessRetry (TransactionManager manager, TransactionManager.DbOperation operation,
                   SqliteHandler handler, AtomicInteger attempts)
    {
        this.manager = manager;
        this.operation = operation;
        this.handler = handler;
        this.attempts = attempts;
    }

    @Override
    public boolean run (Database db)
    {
        try
        {
            operation.execute (handler, db);
            return true;
        }
        catch (Exception e)
        {
            // The exception is swallowed so that runDbOperation can decide whether to try again.
            Logger.error (String.format (Locale.US, "Error accessing db. Attempts: %d/%d",
                                                 attempts.get (),
                                                 TransactionManager.DB_RETRIES), e);
        }

        return false;
    }
}
