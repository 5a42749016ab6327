package se.evrivik.lib.mfr.transaction;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @brief   Transaction handle.
 */
public class Transaction {
    /**
     * @brief   Cache policies.
     */
    public enum CachePolicy {
        /**
         * Cache will be not be used.
         */
        TX_NO_CACHE,

        /**
         * Network will not be used.
         */
        TX_NO_SERVER,

        /**
         * Get data from cache if possible, otherwise from server.
         */
        TX_CACHE_OR_SERVER,

        /**
         * Get data from cache and server.
         */
        TX_CACHE_AND_SERVER,
    }

    //----------------------------------------------------------------------------------------------
    /**
     * @brief   Transaction listeners notified when the transaction has completed.
     */
    interface TransactionListener {
        /**
         * Called when the transaction is discarded. It is also called at once for a listener added
         * after the transaction is done.
         */
        void onFinished(final Transaction transaction);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Repeat count.
     */
    private int                     retryCount;

    /**
     * Sequence in a transaction sequence.
     */
    private int                     sequence;

    /**
     * Cache policy.
     */
    private final CachePolicy       cachePolicy;


    /**
     * Set when the transaction has finished.
     */
    private boolean                 finished;

    /**
     * GUID that identifies this transaction, both exact type and parameters.
     */
    private final Guid              guid;

    /**
     * Http request headers.
     */
    private final Map<String, String>
                                    headers;

    /**
     * Handlers that will handle the request.
     */
    private final HashSet<TransactionHandler>
                                    handlers;

    /**
     * Transaction listeners.
     */
    final            HashSet<TransactionListener>
                                    listeners = new HashSet<>();

    /**
     * Result controller.
     */
    private final com.google.android.gms.tasks.CancellationTokenSource     controller;

    /**
     * Transaction result future.
     */
    private final com.google.android.gms.tasks.CancellationToken     future;

    /**
     * Transaction state.
     */
    private TransactionState        state = TransactionState.TX_INITIAL;

    //----------------------------------------------------------------------------------------------
    /**
     * @brief   Constructor.
     *
     * @param   guid    Transaction GUID.
     * @param   headers TX Http request headers.
     * @param   handlers    Transaction handlers.
     * @param   cachePolicy Cache policy.
     */
    public Transaction(final Guid guid,
                       final Map<String, String> headers,
                       final List<? extends TransactionHandler> handlers,
                       final CachePolicy cachePolicy) {
        this.guid = guid;
        // Null headers become an empty map, so matches() needs no null check. The map returned by
        // getHeaders may then be immutable.
        this.headers = headers != null
                ?   headers
                :   Collections.emptyMap();
        // The handlers are copied into a set, so duplicates collapse, order is lost, and later
        // changes to the caller's list have no effect.
        this.handlers = new HashSet<>();

        if (handlers != null) {
            this.handlers.addAll(handlers);
        }

        this.cachePolicy = cachePolicy;
        // The cancellation token marks completion: cancelling it makes isDone() true.
        controller = new com.google.android.gms.tasks.CancellationTokenSource();
        future = controller.getToken();
        finished = false;
        // The notifier is registered once, here. It informs every listener present when the token
        // is cancelled.
        future.onCanceledRequested(new TransactionNotifier(this));
    }

    //----------------------------------------------------------------------------------------------
    /**
     * @brief   Get the cache policy.
     *
     * @return  Cache policy.
     */
    public CachePolicy getCachePolicy() {
        return cachePolicy;
    }

    /**
     * @brief   Get handlers for this transaction.
     *
     * @return  Handler set.
     */
    public Set<TransactionHandler> getHandlers() {
        // Returns the live set, not a copy.
        return handlers;
    }

    /**
     * @brief   Get the GUID that identifies the type of this transaction.
     *
     * @return  Transaction GUID.
     */
    public Guid getGuid() {
        return guid;
    }

    /**
     * @brief   Test if this transaction has finished.
     *
     * @return  The finished state.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * @brief   Get HTTP headers to add to request.
     *
     * @return  Header map.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * @brief   get the number of times this tx has been tried unsuccessfully.
     *
     * @return  Count.
     */
    int getRetryCount() {
        return retryCount;
    }

    /**
     * @brief   Get the backoff time for the retry count of this transaction.
     *
     * The backoff will not exceed 5 minutes.
     *
     * @return  Backoff in milliseconds.
     */
    public long getBackoffMillis() {
        // 30 s per failed try, capped at 5 min: 0 retries give 0, 3 give 90000, and 10 or more
        // give 300000.
        long            backoff = 30000;

        backoff *= getRetryCount();
        backoff = Math.min(backoff, 300000);
        return backoff;
    }

    /**
     * @brief   Get queue sequence number.
     *
     * @return  Sequence number.
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * @brief   Get the current state of the transaction.
     *
     * @return  Transaction state.
     */
    public TransactionState getState() {
        return state;
    }

    /**
     * @brief   Test if the result of this transaction is done.
     *
     * @return  True if the transaction is done.
     */
    public boolean isDone() {
        // Within this class only discard() cancels the token.
        return future.isCancellationRequested();
    }

    /**
     * @brief   Test if the cache policy allows use of the cache.
     *
     * @return  True if the processing of this request must check and potentially fetch
     *          results from the cache.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isCacheAllowed() {
        // The cache-or-server policies allow both sources, TX_NO_SERVER allows only the cache, and
        // TX_NO_CACHE allows only the server. A null cachePolicy throws NullPointerException in
        // this switch.
        switch (cachePolicy) {
        case TX_NO_SERVER:
        case TX_CACHE_OR_SERVER:
        case TX_CACHE_AND_SERVER:
            return true;
        default:
            return false;
        }
    }

    /**
     * @brief   Test if the cache policy allows use of the server.
     *
     * @return  True if the processing of this request must check and potentially fetch
     *          results from the server.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isServerAllowed() {
        switch (cachePolicy) {
        case TX_NO_CACHE:
        case TX_CACHE_OR_SERVER:
        case TX_CACHE_AND_SERVER:
            return true;
        default:
            return false;
        }
    }

    /**
     * @brief   Get a string representation for logging.
     *
     * @return  String.
     */
    @Override
    public String toString() {
        return String.format("%s[%s %s %s]", getClass().getName(), guid, cachePolicy, state);
    }

    /**
     * @brief   Set the transaction state of this transaction.
     *
     * @param   state   New state.
     */
    public void setState(final TransactionState state) {
        this.state = state;
    }

    /**
     * @brief   Set the sequence number.
     *
     * @param   sequence    Sequence number.
     */
    @SuppressWarnings("WeakerAccess")
    public void setSequence(final int sequence) {
        this.sequence = sequence;
    }

    /**
     * @brief   Set the finished state.
     *
     * @param   finished    True if the transaction has been completed.
     */
    @SuppressWarnings("WeakerAccess")
    public void setFinished(final boolean finished) {
        this.finished = finished;
    }

    /**
     * @brief   Test if the other transaction matches this transaction.
     *
     * @param   other   Other transaction.
     * @return  True if both transaction have the same GUID and request headers. The body is not
     *          tested.
     */
    public boolean matches(final Transaction other) {
        // Only the GUID and headers are compared; cache policy, handlers and state are ignored.
        // other must not be null.
        if (!guid.equals(other.guid)) {
            return false;
        }

        if (!headers.equals(other.headers)) {
            return false;
        }

        return true;
    }

    /**
     * @brief   Remove a listener from this transaction.
     *
     * @param   listener    Listener instance.
     */
    public void removeListener(final TransactionListener listener) {
        listeners.remove(listener);
    }

    /**
     * @brief   Add a listener of this transaction.
     *
     * @param   listener    Listener instance.
     */
    public void addListener(final TransactionListener listener) {
        if (isDone()) {
            // Handle race to complete by immediately forwarding.
            listener.onFinished(this);
        } else {
            // Listeners are held in a HashSet, so adding the same listener twice still gives one
            // notification.
            listeners.add(listener);
        }
    }

    /**
     * @brief   Set retry count.
     *
     * @param   v   Retry count.
     */
    void setRetryCount(final int v) {
        retryCount = v;
    }

    /**
     * @brief   Discard this transaction.
     *
     * @return  True if the transaction was discarded. False if the transaction was already
     *          done or complete.
     */
    public boolean discard() {
        if (isDone()) {
            // Transaction result is already done.
            return false;
        }

        // A completed transaction cannot be discarded even though its token was never cancelled.
        if (state == TransactionState.TX_COMPLETE) {
            // Transaction has already completed.
            return false;
        }

        // cancel() triggers TransactionNotifier. The state is set to TX_DISCARDED only after this
        // call returns.
        controller.cancel();
        state = TransactionState.TX_DISCARDED;
        return true;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * @brief   Valid transactions states.
     */
    public enum TransactionState {
        TX_INITIAL,
        TX_PENDING,
        TX_EXECUTING,
        TX_COMPLETE,
        TX_ON_HOLD,
        TX_DISCARDED,
    }
}
