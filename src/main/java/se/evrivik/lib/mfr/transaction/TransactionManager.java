/*
 * Keeps a queue of transactions and runs each one on a pooled thread. A run reads cached data,
 * builds and sends an HTTP request, and turns the reply into a result. Data and results reach the
 * transaction's handlers through tasks posted to the main thread. Each scheduleProcessing call
 * submits one ProcessTask, and each task takes at most one ready transaction under the queue lock,
 * so further work needs further calls. Sequenced transactions that share a base guid run lowest
 * sequence first, and holding one holds all later ones. flush stores finished transactions in the
 * tx table, and they are loaded back on hold when the database opens.
 */
package se.evrivik.lib.mfr.transaction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.MfrApplication;

/**
 * Handles database, execution and distribution of response data
 */
public class TransactionManager extends SqliteHandler
{
    /**
     * Upper bound on attempts in runDbOperation; DbAccessRetry also prints it as the denominator
     * in its attempt log.
     */
    final static int DB_RETRIES = 3;                        // Number of retries to access DB

    private static final Guid TAG = Guid.create ("Transaction", "Manager");
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static TransactionManager instance;

    /* Cache table schema.
     */
    static DbColumn GUID_COLUMN = new DbColumn ("guid", DbColumn.ColumnType.Text,
                                                "TEXT NOT NULL");
    /**
     * Each tx row stores a transaction's guid text, its headers as a JSON object, its cache policy
     * as text and its sequence number. TransactionLoader reads them back using these same objects
     * as map keys.
     */
    static DbColumn ATTRIBUTES_COLUMN = new DbColumn ("request_attributes",
                                                      DbColumn.ColumnType.Text, "TEXT");
    static DbColumn CACHE_CONTROL_COLUMN = new DbColumn ("cache_control",
                                                         DbColumn.ColumnType.Text, "TEXT NOT NULL");
    static DbColumn SEQUENCE_COLUMN = new DbColumn ("sequence",
                                                    DbColumn.ColumnType.Integer, "INTEGER NOT NULL");
    /**
     * One column list is used both to create the tx table and to select rows from it.
     */
    private static DbColumn[] COLUMNS =
            {
                    GUID_COLUMN,
                    ATTRIBUTES_COLUMN,
                    CACHE_CONTROL_COLUMN,
                    SEQUENCE_COLUMN
            };

    /**
     * ConnectivityListener writes this on each change, and executeRequest clears it once a request
     * reaches the response stage. While it is true, HTTP caching is off and an IOException puts
     * the transaction on hold instead of producing a result.
     */
    boolean cacheDisabled;                                              // True while connectivity is lost

    /**
     * These registries are keyed by guid. They hold the storage handler for cache reads and
     * writes, the builder of outgoing requests and the builder of results.
     */
    private final DatabaseHandlerRegistry handlers = new DatabaseHandlerRegistry ();
    private final RequestFactoryRegistry requestBuilders = new RequestFactoryRegistry ();
    private final ResponseFactoryRegistry resultBuilders = new ResponseFactoryRegistry ();
    /**
     * processNext and persistAll lock this object, so picking or copying entries is not
     * interleaved with queue changes made under the same monitor.
     */
    final TransactionQueue queue = new TransactionQueue ();

    /**
     * A cached pool, so several ProcessTasks may run at once, each on a different transaction.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool ();;                // Handles async processing
    /**
     * A single timer thread on which retry pauses elapse before HoldTimeoutTask runs.
     */
    private final Timer retryTimer = new Timer ("tx_retry_scheduler");           // Timer used for retry

    /**
     * onCachedData and onResponse callbacks run on the main thread, through PurgeTask and
     * FinishTask posted here.
     */
    private final Handler mainHandler = new Handler (Looper.getMainLooper ());

    /***********************************************************************
     * Return the singleton instance of this manager
     */
    public static TransactionManager getInstance ()
    {
        // The first call builds the manager with the application object as its context.
        if (instance == null) instance = new TransactionManager (MfrApplication.getInstance ());
        return instance;
    }

    /***********************************************************************
     * Create new instance
     */
    private TransactionManager (Context context)
    {
        super (context, TAG);
        registerDbListener ();
        open ();
    }

    /***********************************************************************
     * Trigger handling of the transaction queue
     */
    final void refresh ()
    {
        // A null guid matches every base, so every on-hold transaction with a request builder
        // becomes pending. One extra task is queued even when nothing was resumed.
        resumePending ((Guid) null);
        scheduleProcessing ();
    }

    /***********************************************************************
     * Process a single transaction from the queue
     */
    final void processNext ()
    {
        Transaction tx;
        // Picking and marking happen under one lock, so two pool threads cannot take the same
        // transaction. nextReady only returns pending entries, and markExecuting moves the entry
        // out of that state.
        synchronized (queue)
        {
            tx = queue.nextReady ();
            if (tx != null && tx.isDone () == false) markExecuting (tx);
        }
        // Nothing is ready, so this task ends without rescheduling itself.
        if (tx == null) return;

        TransactionResult response = null;
        Payload cachedData = null;

        // isDone is checked again before each step, so a transaction that becomes done midway
        // skips the remaining work.
        if (tx.isDone () == false) cachedData = readCacheIfAllowed (tx);
        if (tx.isDone () == false) response = chooseRequest (tx, cachedData);

        // A hold during the run, from an offline failure or a scheduled retry, leaves the entry
        // queued for resumePending or the retry timer. Otherwise the entry is either removed or
        // completed with the result, which may be null.
        if (tx.getState () != Transaction.TransactionState.TX_ON_HOLD)
        {
            if (tx.isDone ()) removeCompleted (tx); else completeTransaction (tx, response);
        }
    }

    /***********************************************************************
     * Make sure the queue is being processed
     */
    final void scheduleProcessing ()
    {
        // Each call queues one task that processes at most one transaction.
        executor.execute (new ProcessTask (this));
    }

    /***********************************************************************
     * Replace the stored TXs with the finished in-memory ones
     */
    private void persistAll ()
    {
        Database db = getDatabase ();
        // Without a handle nothing is deleted or written, so the stored rows stay as they were.
        if (db == null)
        {
            Logger.error (String.format (Locale.US, "No db handle for guid %s", TAG));
            return;
        }

        // Every row is deleted first, so afterwards the table holds only the finished transactions
        // of the snapshot.
        db.deleteRows ("tx", null, null);

        Map<DbColumn, Object> row = new HashMap<> ();

        List<Transaction> snapshot;
        synchronized (queue)
        {
            // The copy lets rows be written without holding the queue lock while other threads add
            // or remove entries.
            snapshot = new ArrayList<> (queue.items);
        }

        for (Transaction tx: snapshot)
        {
            if (tx.isFinished () == false) continue; // Never save unfinished TXs

            row.put (GUID_COLUMN, tx.getGuid ().toString ());
            try
            {
                row.put (ATTRIBUTES_COLUMN, serializeAttributes (tx));
            }
            catch (JSONException e)
            {
                Logger.error (String.format (Locale.US,
                                                     "Error serializing request attributes to JSON from trans: %s", tx));
                // The map is reused for every row. Removing the key keeps the previous
                // transaction's attributes from being stored with this one, and the column is left
                // out instead.
                row.remove (ATTRIBUTES_COLUMN);
            }
            row.put (CACHE_CONTROL_COLUMN, tx.getCachePolicy ().toString ());
            row.put (SEQUENCE_COLUMN, tx.getSequence ());

            db.insertRow ("tx", row);
        }
    }

    /***********************************************************************
     * Listen to changes in connectivity
     */
    private void registerDbListener ()
    {
        MfrApplication.getInstance ().getConnectivity ().addListener (new ConnectivityListener (this), true);
    }

    /***********************************************************************
     * Update the cache space with transaction queue content
     */
    public void flush ()
    {
        // This is the only caller of persistAll, so the stored queue is updated only when flush is
        // called.
        persistAll ();
    }

    /***********************************************************************
     * Extract JSON serialized request attributes
     */
    private String serializeAttributes (Transaction transaction)
            throws JSONException
    {
        // deleteFromCache matches rows by comparing this exact string. A row is removed only if
        // the headers serialize to the same text as when it was stored.
        JSONObject json = new JSONObject ();
        for (Map.Entry<String, String> e: transaction.getHeaders ().entrySet ())
        {
            json.put (e.getKey (), e.getValue ());
        }

        return json.toString ();
    }

    /***********************************************************************
     * Read cached payload linked to the transaction
     */
    private Payload readCache (Transaction tx)
    {
        // ReadCacheOperation fills this inside the DB transaction. It stays null when there is no
        // handler or when every attempt failed.
        final AtomicReference reference = new AtomicReference ();

        SqliteHandler handler = handlers.getHandler (tx.getGuid ());
        if (handler != null)
            runDbOperation (handler, new ReadCacheOperation (this, tx, reference));
        else Logger.warn ("No DB handler - could not read cached data for transaction: " + tx);

        Payload cachedData = (Payload) reference.get ();
        // Cached data goes to the handlers at once on the main thread, before any server reply.
        // The same payload is also returned so that chooseRequest can decide whether the server is
        // needed.
        if (cachedData != null && tx.isDone () == false) writeCache (tx, cachedData);

        return cachedData;
    }

    /***********************************************************************
     * Put the TX and its later siblings on hold
     */
    private void holdTransaction (Transaction tx)
    {
        tx.setState (Transaction.TransactionState.TX_ON_HOLD);
        mainHandler.post (new PruneUnavailableEntries (this, tx));

        // Holding is recursive: each later sibling not yet on hold is held together with its own
        // later siblings, so the whole rest of the sequence stops. Example: holding sequence 2 of
        // a base with entries 2, 3 and 4 holds all three.
        if (tx.getSequence () > 0)
        {
            for (Transaction sibling: queue.findSiblings (tx))
            {
                if (sibling.getState () != Transaction.TransactionState.TX_ON_HOLD)
                    holdTransaction (sibling);
            }
        }
        // Other ready transactions keep running while this one waits.
        scheduleProcessing ();
    }

    /***********************************************************************
     * Mark the transaction as executing
     */
    private void markExecuting (Transaction tx)
    {
        tx.setState (Transaction.TransactionState.TX_EXECUTING);
        mainHandler.post (new PruneInvalidEntries (this, tx));
    }

    /***********************************************************************
     * Remove the transaction from the queue and the cache space
     */
    final void removeCompleted (Transaction tx)
    {
        // Removing the entry may make its next sibling the lowest sequence and so ready, which is
        // why a task is queued whenever any entry remains.
        queue.removeItem (tx);
        if (queue.size () > 0) scheduleProcessing ();
        // The stored row is removed as well, so a completed transaction is not restored on the
        // next open.
        deleteFromCache (tx);
    }

    /***********************************************************************
     * Schedule a retry of a transaction
     */
    private void scheduleRetry (Transaction tx)
    {
        // The transaction is held first so that processNext does not complete it. HoldTimeoutTask
        // runs after the backoff, which is read after the count is raised and so sees the new
        // count.
        holdTransaction (tx);
        tx.setRetryCount (tx.getRetryCount () + 1);
        long pause = tx.getBackoffMillis ();
        retryTimer.schedule (new HoldTimeoutTask (this, tx), pause);
    }

    /***********************************************************************
     * Read from cache space or return null if TX does not allow it
     */
    private Payload readCacheIfAllowed (Transaction tx)
    {
        if (tx.isCacheAllowed ()) return readCache (tx);
        return null;
    }

    /***********************************************************************
     * Removes a transaction from cache space
     */
    private void deleteFromCache (Transaction tx)
    {
        Database db = getDatabase ();
        if (db == null)
        {
            Logger.error (String.format (Locale.US, "No db handle for guid %s", TAG));
            return;
        }

        try
        {
            // Deletes only rows whose guid and serialized headers both equal this transaction's.
            db.deleteRows ("tx",
                           String.format (Locale.US, "%s = ? AND %s = ?",
                                          GUID_COLUMN.getName (), ATTRIBUTES_COLUMN.getName ()),
                           new String[] {tx.getGuid ().toString(), serializeAttributes (tx)});
        }
        catch (JSONException e)
        {
            Logger.error ("Error removing completed transaction from cache", e);
        }
    }

    /***********************************************************************
     * Associate handlers with a guid
     *
     * @param guid      The guid
     * @param storage   The storage handler
     * @param request   The request builder
     * @param response  The response handler
     */
    public void registerHandlers (Guid guid, DatabaseHandlerFactory storage,
                                  RequestFactory request,
                                  ResponseFactory response)
    {
        // Null factories are skipped, so a caller may register any subset of them for a guid.
        if (guid == null) throw new IllegalArgumentException ("guid must be specified!");

        if (storage != null) handlers.register (storage, guid);
        if (request != null) requestBuilders.register (request, guid);
        if (response != null) resultBuilders.register (response, guid);

        // On-hold transactions of this base, such as those restored from storage, become pending
        // once a request builder exists for it.
        resumePending (guid.getBase ());
    }

    /***********************************************************************
     * Copies transactions stored in db
     */
    @Override
    public void onOpenDatabase (Database db)
    {
        // TransactionLoader turns each stored row into an on-hold queue entry. None of them runs
        // until resumePending finds a request builder for it.
        db.selectRows ("tx", COLUMNS, null, null, new TransactionLoader (this));
    }

    /***********************************************************************
     * Resume on hold transactions that have a request builder
     */
    private void resumePending (Guid guid)
    {
        List<Transaction> onHold = queue.findOnHold (guid);
        for (Transaction tx: onHold)
        {
            // Without a builder the transaction stays on hold and is checked again on the next
            // registerHandlers or refresh call.
            boolean hasBuilder = requestBuilders.lookup (tx.getGuid ().getBase ()) != null;
            if (hasBuilder)
            {
                tx.setState (Transaction.TransactionState.TX_PENDING);
                // One task is queued for each resumed transaction.
                scheduleProcessing ();
            }
        }
    }

    /***********************************************************************
     * Provides the handlers with cached data on the main thread
     */
    private void writeCache (Transaction tx, Payload cachedData)
    {
        mainHandler.post (new PurgeTask (this, tx, cachedData));
    }

    /***********************************************************************
     * Add table schemas
     */
    @Override
    public void onCreateDatabase (Database db)
    {
        // The table is created with the same COLUMNS that persistAll writes and TransactionLoader
        // reads.
        db.createTable ("tx", COLUMNS);
    }

    /***********************************************************************
     * Adds a transaction to the queue
     */
    public void enqueue (Transaction transaction)
    {
        // The transaction is marked finished at once, so persistAll stores it even before it runs.
        transaction.setState (Transaction.TransactionState.TX_PENDING);
        transaction.setFinished (true);
        // addItem may merge it with an equal pending or on-hold entry, in which case it takes over
        // that entry's handlers.
        queue.addItem (transaction);

        boolean ready;
        if (transaction.getSequence () > 0)
        {
            // Example: with sequence 1 on hold and sequence 2 enqueued, latest is 1, which is on
            // hold, so 2 is held too. If 1 were pending, 2 would only be scheduled, and isReady
            // would still keep it waiting until 1 is gone.
            Transaction latest = queue.findLatest (transaction.getGuid ().getBase ());
            ready = transaction == latest || latest.getState () != Transaction.TransactionState
                    .TX_ON_HOLD;
        }
        else
            ready = true;

        if (ready)
            scheduleProcessing ();
        else
            holdTransaction (transaction);
    }

    /***********************************************************************
     * Executes a server request or builds the result from cached data
     */
    private TransactionResult chooseRequest (Transaction transaction, Payload cachedData)
    {
        // The server is used when nothing was cached or the policy asks for both cache and server,
        // and only if the transaction allows the server. Example: cached data under any other
        // policy gives a result built from the cache, with code 0 and no body.
        if ((cachedData == null ||
                     transaction.getCachePolicy ()
                            == Transaction.CachePolicy.TX_CACHE_AND_SERVER) && transaction
                                                                                       .isServerAllowed ())
            return completeWithServer (transaction, cachedData);

        // This path is also taken with null cached data when the server is not allowed.
        return resultBuilders.createResponse (transaction, 0, null, cachedData);
    }

    /***********************************************************************
     * Discards the unfinished transactions of a guid
     */
    public void cancelAll (Guid guid)
    {
        List<Transaction> list = queue.listFor (guid);
        for (Transaction tx: list)
        {
            if (tx.isFinished () == false) tx.discard ();
        }
    }

    private TransactionResult completeWithServer (Transaction tx, Payload cachedData)
    {
        // Receives the outgoing data read by WriteCacheOperation; it stays null when there is no
        // handler.
        final AtomicReference reference = new AtomicReference ();

        SqliteHandler handler = handlers.getHandler (tx.getGuid ());
        if (handler != null)
            runDbOperation (handler, new WriteCacheOperation (this, tx, reference));
        else Logger.warn ("No DB handler - could not read outgoing data for transaction: "
                                             + tx);

        Payload sourceData = (Payload) reference.get ();

        TransactionRequest request = requestBuilders.createRequest (tx, sourceData);
        // A null request gives a null result, which processNext still passes to
        // completeTransaction.
        if (request != null)
            return executeRequest (request, tx, handler, cachedData);
        else Logger.warn ("No request produced for transaction: " + tx);

        return null;
    }

    /***********************************************************************
     * Takes the request and tries to execute it
     */
    private TransactionResult executeRequest (TransactionRequest request,
                                              Transaction tx, SqliteHandler h, Payload cachedData)
    {
        // A done transaction yields null here, which also stops a re-send started from
        // handleResponse.
        if (tx.isDone ()) return null;

        if (request instanceof HttpRequest)
        {
            HttpRequest httpRequest = (HttpRequest) request;

            HttpURLConnection connection = null;
            byte[] response = null;
            int code = 0;

            try
            {
                try
                {
                    connection = (HttpURLConnection) new URL (httpRequest.getUri ().toString ())
                                                             .openConnection ();

                    if (cacheDisabled) connection.setUseCaches (false);

                    connection.setRequestMethod (httpRequest.getMethod ());

                    // The body gets one hook before the request is sent and another after the
                    // response arrives.
                    if (httpRequest.getBody () != null) httpRequest.getBody ().beforeRequest (connection);

                    if (httpRequest.getBodyBytes () != null)
                    {
                        // Content-Length is taken from the byte array, which is written in a
                        // single call.
                        connection.setDoOutput (true);
                        connection.setRequestProperty ("Content-Type", httpRequest.getContentType ());
                        connection.setRequestProperty ("Content-Length",
                                                       String.valueOf (httpRequest.getBodyBytes ().length));
                        OutputStream o = connection.getOutputStream ();
                        o.write (httpRequest.getBodyBytes ());
                        o.flush ();
                        o.close ();
                    }

                    // Until this call succeeds, code stays 0.
                    code = connection.getResponseCode ();
                }
                catch (IOException ioe)
                {
                    // Only while offline does an I/O failure hold the transaction. Online, the run
                    // continues with code 0, and readBody returns no body for that code.
                    if (cacheDisabled && tx.isDone () == false) holdTransaction (tx);
                }

                if (tx.getState () != Transaction.TransactionState.TX_ON_HOLD &&
                            connection != null)
                {
                    // Reaching this point while the flag is set clears it and calls refresh, which
                    // resumes held transactions.
                    if (cacheDisabled)
                    {
                        cacheDisabled = false;
                        refresh ();
                    }

                    if (httpRequest.getBody () != null) httpRequest.getBody ().afterResponse (connection);

                    // getDoInput is true unless something turned input off, in which case no body
                    // is read.
                    if (connection.getDoInput ()) response = readBody (connection, code);
                }
            }
            catch (IOException ioe)
            {
                // The response body could not be read
                response = null;
            }
            finally
            {
                // The connection is released on every path, including a failed body read.
                if (connection != null)
                {
                    connection.disconnect ();
                }
            }

            // A held transaction yields no result; processNext sees the hold and leaves the entry
            // in the queue.
            if (tx.getState () == Transaction.TransactionState.TX_ON_HOLD) return null;

            return handleResponse (httpRequest, tx, code, response, h, cachedData);
        }
        // Non-HTTP requests are not sent; a result is built with code -1 and the cached data.
        Logger.warn ("Unhandled transaction request type: " + request.getClass ());
        return resultBuilders.createResponse (tx, -1, null, cachedData);
    }

    private byte[] readBody (HttpURLConnection connection, int code) throws IOException
    {
        InputStream responseStream = null;
        try
        {
            // 2xx codes read the input stream and 4xx or 5xx codes read the error stream. Any
            // other code, such as 0 after a failed connect or a 3xx, gives a null body.
            if (code >= 200 && code < 300)
                responseStream = connection.getInputStream ();
            else if (code >= 400 && code < 600)
                responseStream = connection.getErrorStream ();
        }
        catch (IOException ignored)
        {
        }

        InputStream stream = responseStream;
        if (stream != null)
        {
            if ("gzip".equalsIgnoreCase (connection.getContentEncoding ())) stream = new GZIPInputStream (stream);
            // The content length only sizes the buffer: -1 (unknown) starts it at 1024 bytes, and
            // with gzip the header gives the compressed size.
            int available = connection.getContentLength ();
            ByteArrayOutputStream buffer =
                    new ByteArrayOutputStream (available == -1 ? 1024 : available);
            shared.lib.util.core.CommonUtils.copyStream(stream, buffer, 1024);

            return buffer.toByteArray ();
        }
        return null;
    }

    private TransactionResult handleResponse (HttpRequest request,
                                              Transaction tx, int code, byte[] response,
                                              SqliteHandler h, Payload cachedData)
    {
        TransactionResult result = resultBuilders.createResponse (tx, code, response, cachedData);
        if (result != null)
        {
            // A cacheable result's data is passed to a DispatchAction run inside a DB transaction
            // on the guid's storage handler.
            if (result.isCacheable ())
            {
                if (h != null)
                {
                    Payload data = result.getData ();
                    runDbOperation (h, new DispatchAction (this, data, tx));
                }
                else
                {
                    Logger.warn ("No DB handler - could not write cache for transaction: " + tx);
                }
            }
            else
            {
                // A finished, retryable result is retried later on the timer rather than now. The
                // current result is still returned, and processNext then sees the hold.
                if (tx.isFinished () && result.isRetryable ())
                {
                    scheduleRetry (tx);
                }
                else
                {
                    int count = tx.getRetryCount ();
                    if (count != 3)                     // Give up after three retries
                    {
                        // Otherwise the pool thread blocks until the listener added to the result
                        // releases the latch, and retry tells whether to send again. An interrupt
                        // ends the wait with retry as it stands, initially false.
                        final CountDownLatch latch = new CountDownLatch (1);
                        final AtomicBoolean retry = new AtomicBoolean ();

                        result.addListener (new LatchCallback (this, retry, latch));

                        try
                        {
                            latch.await ();
                        }
                        catch (InterruptedException ignored)
                        {
                        }

                        if (retry.get ())
                        {
                            // Example: at count 2 the re-send raises the count to 3, so a further
                            // non-retryable result is returned without waiting.
                            tx.setRetryCount (count + 1);
                            // The re-sent request goes through the same checks, including isDone
                            // and holding.
                            result = executeRequest (request, tx, h, cachedData);
                        }
                    }
                }
            }
        }

        return result;
    }

    /***********************************************************************
     * Completes the transaction with a supplied response
     */
    private void completeTransaction (Transaction tx, TransactionResult result)
    {
        tx.setState (Transaction.TransactionState.TX_COMPLETE);
        // FinishTask gives the result to the handlers on the main thread and then removes the
        // entry.
        mainHandler.post (new FinishTask (this, tx, result));

        // Later siblings on hold become pending. They start only after FinishTask's
        // removeCompleted removes this entry and schedules processing, because until then this
        // entry still holds the lowest sequence.
        if (tx.getSequence () > 0)
        {
            for (Transaction sibling: queue.findSiblings (tx))
            {
                if (sibling.getState () == Transaction.TransactionState.TX_ON_HOLD)
                {
                    sibling.setState (Transaction.TransactionState.TX_PENDING);
                }
            }
        }
    }

    /***********************************************************************
     * Executes a database operation, trying up to DB_RETRIES times until it succeeds
     */
    private void runDbOperation (SqliteHandler h, DbOperation operation)
    {
        // Shared with DbAccessRetry so that its log shows the attempt number.
        AtomicInteger attempts = new AtomicInteger ();
        for (int i = 1; i <= DB_RETRIES; i++)
        {
            attempts.set (i);
            System.currentTimeMillis ();

            // Each attempt runs in its own database transaction on the handler's database.
            boolean success = h.getDatabase ().runTransaction (new DbAccessRetry (this,
                                                                                  operation, h, attempts));

            System.currentTimeMillis ();

            // Example: a failure followed by a success stops after two attempts, with one error
            // logged as 1/3. Three failures end the loop with nothing further done.
            if ((success == false)) continue;

            break;
        }
    }

    @Override
    public int getSchemaVersion ()
    {
        return 1;
    }

    /**
     * Work run inside a database transaction of the given handler. An exception makes
     * DbAccessRetry report failure, so runDbOperation tries again.
     */
    interface DbOperation
    {
        void execute (SqliteHandler h, Database db);
    }

    /***********************************************************************
     * Handles the storage and provision of transaction execution queue
     */
    static class TransactionQueue implements Transaction.TransactionListener
    {
        /**
         * Kept in insertion order, so nextReady returns the oldest ready entry.
         */
        private final ArrayList<Transaction> items = new ArrayList<> ();

        private TransactionQueue ()
        {
        }

        /**
         * Tries to find a previous transaction that holds the exact same contents
         *
         * @param transaction The transaction
         * @return The matching transaction
         */
        private Transaction findConflict (Transaction transaction)
        {
            // Synchronizes on the queue object itself, the same monitor TransactionManager uses in
            // synchronized (queue).
            synchronized (this)
            {
                for (Transaction compare: items)
                {
                    // Only entries that are waiting to run can merge, because both must be pending
                    // or on hold.
                    if (transaction.matches (compare)
                            && matchesState (transaction, compare.getState ()))
                        return compare;
                }
            }
            return null;
        }

        /**
         * Gets the next ready transaction
         *
         * @return The transaction
         */
        private Transaction nextReady ()
        {
            synchronized (this)
            {
                for (Transaction transaction: items)
                {
                    if (isReady (transaction)) return transaction;
                }
            }
            return null;
        }

        /**
         * Adds a new transaction to the queue
         *
         * @param transaction The transaction
         */
        synchronized void addItem (Transaction transaction)
        {
            Transaction conflict = findConflict (transaction);
            if (conflict != null)
            {
                transaction.getHandlers ().addAll (conflict.getHandlers ()); // they get the newer one's answer
                conflict.getHandlers ().clear ();
                removeItem (conflict);
                // The replaced entry has already stopped listening to the queue, and its discarded
                // state keeps nextReady from ever returning it.
                conflict.setState (Transaction.TransactionState.TX_DISCARDED);
            }
            items.add (transaction);

            // The queue listens for onFinished, which removes the entry.
            transaction.addListener (this);
        }

        /**
         * Determines if TX is ready for processing
         *
         * @param tx The transaction
         * @return Returns true if ready
         */
        private boolean isReady (Transaction tx)
        {
            if (tx.getState () != Transaction.TransactionState.TX_PENDING) return false;

            // Unsequenced transactions are ready as soon as they are pending. Sequenced ones wait
            // until they hold the lowest sequence of their base. Example: with sequences 1 and 2
            // both pending, only 1 is ready.
            if (tx.getSequence () <= 0) return true;

            return tx == findLatest (tx.getGuid ().getBase ());
        }

        /**
         * Removes an item from the queue
         *
         * @param transaction The item
         * @return Returns true if the item had been in the queue
         */
        private synchronized boolean removeItem (Transaction transaction)
        {
            // The queue is detached as a listener even when the item was not present.
            boolean had = items.remove (transaction);
            transaction.removeListener (this);
            return had;
        }

        /**
         * Returns the size of the queue
         *
         * @return The size
         */
        private int size ()
        {
            return items.size ();
        }

        /**
         * Finds transactions with on hold status, optionally limiting to a specific guid
         *
         * @param guid The guid
         * @return The transactions
         */
        private List<Transaction> findOnHold (Guid guid)
        {
            List<Transaction> list = new ArrayList<> ();
            synchronized (this)
            {
                for (Transaction transaction: items)
                {
                    // A null guid selects every on-hold entry.
                    if (transaction.getState () == Transaction.TransactionState.TX_ON_HOLD &&
                                (guid == null || guid.matches (transaction.getGuid ().getBase ())))
                        list.add (transaction);
                }
            }
            return list;
        }

        /**
         * Finds the transaction with the lowest non-zero sequence, optionally limiting to a
         * specific guid
         *
         * @param base The guid to look for
         * @return The transaction
         */
        private Transaction findLatest (Guid base)
        {
            Transaction last = null;
            synchronized (this)
            {
                for (Transaction transaction: items)
                {
                    // Zero means no sequence, and the smallest remaining sequence wins. Example:
                    // sequences 3, 1 and 2 give the entry with 1.
                    if ((base == null || base.matches (transaction.getGuid ().getBase ())) &&
                                transaction.getSequence () != 0 &&
                                (last == null ||
                                        transaction.getSequence () < last.getSequence ()))
                        last = transaction;
                }
            }
            return last;
        }

        /**
         * Returns all transactions belonging to a guid
         *
         * @param guid The guid
         * @return The transactions
         */
        private List<Transaction> listFor (Guid guid)
        {
            List<Transaction> list = new ArrayList<> ();
            synchronized (this)
            {
                for (Transaction transaction: items)
                {
                    // A null guid returns every entry.
                    if (guid == null || guid.matches (transaction.getGuid ().getBase()))
                        list.add (transaction);
                }
            }
            return list;
        }

        /**
         * Finds transactions with a sequence greater than the argument
         *
         * @param tx The argument
         * @return The list of transactions
         */
        private List<Transaction> findSiblings (Transaction tx)
        {
            List<Transaction> list = new ArrayList<> ();
            synchronized (this)
            {
                Guid base = tx.getGuid ().getBase ();
                for (Transaction transaction: items)
                {
                    // Example: for sequence 2, entries of the same base with 3 and 4 are returned,
                    // and unsequenced ones are not.
                    if (base.matches (transaction.getGuid ().getBase ()) &&
                                transaction.getSequence () != 0 &&
                                transaction.getSequence () > tx.getSequence ())
                        list.add (transaction);
                }
            }
            return list;
        }

        /**
         * Returns true if the transactions have matching state groupings
         *
         * @param subject The transaction
         * @param state   The state
         * @return Return true if the state matches
         */
        private synchronized boolean matchesState (Transaction subject, Transaction.TransactionState state)
        {
            // Any subject state other than pending or on hold returns false, and the compared
            // state must also be one of these two. Example: pending against executing gives false,
            // so both stay queued.
            if (subject.getState ()
                  != Transaction.TransactionState.TX_PENDING &&
                        subject.getState ()
                                != Transaction.TransactionState.TX_ON_HOLD)
                return false;

            return state
                           == Transaction.TransactionState.TX_PENDING ||
                           state
                                   == Transaction.TransactionState.TX_ON_HOLD;
        }

        @Override
        public void onFinished (Transaction tx)
        {
            // Finished transactions leave the queue without going through removeCompleted, so no
            // stored row is deleted and no processing is scheduled here.
            removeItem (tx);
        }
    }
}
