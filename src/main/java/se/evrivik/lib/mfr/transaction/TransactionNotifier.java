package se.evrivik.lib.mfr.transaction;

import java.util.ArrayList;

/**
 * @brief   Transaction completion management.
 *
 */
class TransactionNotifier implements com.google.android.gms.tasks.OnTokenCanceledListener {
    /**
     * Transaction instance.
     */
    final Transaction transaction;

    /**
     * @brief   Constructor.
     *
     * @param   tx  Transaction instance.
     */
    TransactionNotifier(final Transaction tx) {
        transaction = tx;
    }

    /**
     * @brief   Called when the transaction result has completed; notifies the listeners.
     */
    @Override
    public void onCanceled() {
        // Listeners added while this loop runs are not in the copy. addListener already sees
        // isDone() as true and calls them itself.
        final ArrayList<Transaction.TransactionListener>  txListeners;

        // Take a copy of the listeners so that listeners that remove themselves do
        // not ruin the iterator.
        txListeners = new ArrayList<>(transaction.listeners);

        for (final Transaction.TransactionListener lt: txListeners) {
            // Listeners are not removed after being notified; the set keeps them.
            lt.onFinished(transaction);
        }
    }
}
