/*
 * Passes an asynchronous transaction result to a waiting thread. onResult records success in the
 * shared AtomicBoolean and then counts down the shared latch.
 */
package se.evrivik.lib.mfr.transaction;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** Stores the result and releases the waiting latch. */
class LatchCallback implements TransactionResult.ResultListener {
    final TransactionManager owner;
    final AtomicBoolean result;
    final CountDownLatch latch;

    LatchCallback(TransactionManager owner, AtomicBoolean result, CountDownLatch latch) {
        this.owner = owner;
        this.result = result;
        this.latch = latch;
    }

    @Override
    public void onResult(boolean success) {
        // Set before countDown: releasing the latch happens-before await returns, so the released
        // thread reads this value.
        result.set(success);
        latch.countDown();
    }

}
