/*
 * Runs CDC sends on a single background thread so transaction messages go out one at a time, in
 * submission order. send() opens a transaction on the caller's thread if none is active and then
 * queues the update. A worker failure is kept in shared state; only the first is kept until
 * cleared. flush() waits until the queue drains, then rethrows and clears that failure.
 */
package com.jaltenor.fabric.cdc;

import com.jaltenor.cdbms.shared.LimitedQueue;
import com.jaltenor.fabric.cdc.transaction.CdcTransactionMessage;
import com.jaltenor.fabric.common.Util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntSupplier;

class CdcAsyncSender implements CdcSender {
    private final CdcUpdater cdcUpdater;
    /**
     * Used as single thread in order keep transaction flow without overlaps.
     */
    private final ExecutorService executor;
    /**
     * Holds the first send failure since the last flush; compareAndSet keeps later failures from
     * replacing it.
     */
    private final AtomicReference<Throwable> sendFailure = new AtomicReference<>();

    public CdcAsyncSender(IntSupplier maxConcurrentUpdates, CdcUpdater cdcUpdater) {
        this.cdcUpdater = cdcUpdater;
        // One core and one max thread keep the updates strictly ordered; the queue capacity is
        // read once from the supplier here.
        executor = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LimitedQueue<>(maxConcurrentUpdates.getAsInt()));
    }

    @Override
    public void send(CdcTransactionMessage message) {
        if (!cdcUpdater.hasActiveTx()) {
            // Begins on the calling thread, before queuing, so the queued send finds an open
            // transaction.
            cdcUpdater.begin();
        }
        executor.submit(() -> {
            try {
                cdcUpdater.send(message);
            } catch (Throwable t) {
                sendFailure.compareAndSet(null, t);
            }
        });
    }

    @Override
    public void flush() {
        CountDownLatch latch = new CountDownLatch(1);
        // With one worker and a FIFO queue, this marker runs only after every earlier send has
        // finished.
        executor.submit(latch::countDown);
        Util.rte((Util.WrapProcedure) latch::await);
        // getAndSet(null) clears the failure, so each error is reported by one flush only.
        Throwable failure = sendFailure.getAndSet(null);
        if (failure != null) {
            throw new IllegalStateException("Queued CDC send failed", failure);
        }
    }
}
