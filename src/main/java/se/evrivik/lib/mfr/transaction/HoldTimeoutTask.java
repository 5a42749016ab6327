package se.evrivik.lib.mfr.transaction;

import java.util.TimerTask;

/** A helper task to set an on-hold transaction to pending again when the hold timer expires. */
class HoldTimeoutTask extends TimerTask {
    final TransactionManager owner;
    final Transaction transaction;

    HoldTimeoutTask(TransactionManager owner, Transaction transaction) {
        this.owner = owner;
        this.transaction = transaction;
    }

    /**
     * Runs on the timer thread.
     */
    @Override
    public void run() {

        // Only release the transaction if it is still on hold.
        if (transaction.getState() == Transaction.TransactionState.TX_ON_HOLD) {
            transaction.setState(Transaction.TransactionState.TX_PENDING);
            // Scheduled after the state change, so the processing pass sees the transaction as
            // pending.
            owner.scheduleProcessing();
        }
    }
}
