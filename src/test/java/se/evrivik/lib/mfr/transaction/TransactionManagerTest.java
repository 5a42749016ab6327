package se.evrivik.lib.mfr.transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/**
 * The transaction queue's cache policies, its answer to a failed server call and to a repeated request, on the
 * app's plugin load transactions (the PluginLoader's handlers and cache, the stand-in server).
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionManagerTest {

    @Test
    public void cachePoliciesAndFailedServerCalls() throws Exception {
        // Two plugins, so every recorded payload size is 2.
        AppRun run = AppRun.withPlugins(plugins(internal("1", "About", "About", "{}"), internal("2", "News", "About", "{}")));
        String url = run.server.url() + "/plugins/demo.json";

        // TX_NO_CACHE gives only the server's response and makes the first request.
        assertEquals("[response 2]", load(run, url, Transaction.CachePolicy.TX_NO_CACHE));
        assertEquals(1, run.server.received("/plugins/").size());
        // TX_CACHE_OR_SERVER and TX_NO_SERVER answer from the cache alone, so the request count
        // stays at 1.
        assertEquals("[cached 2, response 2]", load(run, url, Transaction.CachePolicy.TX_CACHE_OR_SERVER));
        assertEquals("[cached 2, response 2]", load(run, url, Transaction.CachePolicy.TX_NO_SERVER));
        assertEquals(1, run.server.received("/plugins/").size());
        // TX_CACHE_AND_SERVER gives the cached copy and also calls the server, raising the count
        // to 2.
        assertEquals("[cached 2, response 2]", load(run, url, Transaction.CachePolicy.TX_CACHE_AND_SERVER));
        assertEquals(2, run.server.received("/plugins/").size());

        // A client error is answered at once; with no answer at all the transaction is held for a retry.
        assertEquals("[response null]", load(run, run.server.url() + "/plugins/none.json",
                Transaction.CachePolicy.TX_NO_CACHE));
        // After run.stop() the next call gets no answer; the handler sees only cancel, and the
        // transaction waits on hold with a 30000 ms backoff.
        run.stop();
        Recorder held = new Recorder();
        Transaction tx = enqueue(run, url, Transaction.CachePolicy.TX_NO_CACHE, held);
        run.waitUntil("the failed call held", () -> !held.events.isEmpty());
        run.settle();
        assertEquals("[cancel]", held.events.toString());
        assertEquals(Transaction.TransactionState.TX_ON_HOLD, tx.getState());
        assertEquals(30000, tx.getBackoffMillis());
        // A newer identical request replaces the held one and takes over its handlers.
        Transaction newer = enqueue(run, url, Transaction.CachePolicy.TX_NO_CACHE, new Recorder());
        // Same key and same URI make the newer request identical, so the held one is discarded and
        // its handler joins the newer one.
        assertEquals(Transaction.TransactionState.TX_DISCARDED, tx.getState());
        assertTrue(newer.getHandlers().contains(held));
    }

    /**
     * Waits for the first response event; the string then also holds any cached event that came
     * before it.
     */
    private static String load(AppRun run, String url, Transaction.CachePolicy policy) {
        Recorder recorder = new Recorder();
        enqueue(run, url, policy, recorder);
        run.waitUntil("the response", () -> recorder.events.toString().contains("response"));
        return recorder.events.toString();
    }

    /**
     * The transaction uses the plugin host's load key and the URI parameter, so the PluginLoader's
     * handlers and cache serve it.
     */
    private static Transaction enqueue(AppRun run, String url, Transaction.CachePolicy policy, Recorder recorder) {
        Transaction tx = new Transaction(run.app.getPluginHost().getPluginsLoadKey(),
                Collections.singletonMap("mfr.loadplugin.uri", url), Collections.singletonList(recorder), policy);
        TransactionManager.getInstance().enqueue(tx);
        return tx;
    }

    /** Notes what reaches a handler: cached N, response N (N plugins, or null), cancel. */
    static class Recorder implements TransactionHandler {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public boolean onStart(Transaction transaction) {
            return true;
        }

        @Override
        public boolean onCachedData(Transaction transaction, Payload data) {
            events.add("cached " + size(data));
            return true;
        }

        @Override
        public boolean onResponse(Transaction transaction, TransactionResult result) {
            // A missing result is recorded as "none"; a result without data as "null".
            events.add("response " + (result == null ? "none" : size(result.getData())));
            return false;
        }

        @Override
        public boolean onCancel(Transaction transaction) {
            events.add("cancel");
            return true;
        }

        private static String size(Payload data) {
            // Counts the entries of the payload, which is expected to be a PayloadList.
            return data == null ? "null" : String.valueOf(((PayloadList<?>) data).getValue().size());
        }
    }
}
