/*
 * Runnable handed to the manager's executor; each run processes at most one ready transaction.
 */
package se.evrivik.lib.mfr.transaction;

class ProcessTask implements Runnable
{
    final TransactionManager manager;               // The manager

    ProcessTask (TransactionManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run ()
    {
        manager.processNext ();
    }
}
