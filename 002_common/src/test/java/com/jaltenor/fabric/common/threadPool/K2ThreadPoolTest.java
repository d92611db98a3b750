/*
 * Tests that tryExecute on a one-thread K2ThreadPool with no queue waits up to its timeout for a
 * free thread. The first task holds the only thread on a latch, so a second tryExecute waits about
 * one second and returns false. A helper thread then releases the latch after 30 ms, so the next
 * tryExecute gets the thread within its wait and the task runs.
 */
package com.jaltenor.fabric.common.threadPool;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class K2ThreadPoolTest {
    @Test
    void busyPoolWaitsForAThreadThenRejects() throws Exception {
        K2ThreadPool pool = new K2ThreadPool.Builder("k2-pool-test", 1).withNoQueue().withWaitForThreadTimeout(1000).build();
        try {
            CountDownLatch release = new CountDownLatch(1);
            CountDownLatch ran = new CountDownLatch(1);
            assertTrue(pool.tryExecute(() -> awaitQuietly(release)));

            long start = System.nanoTime();
            assertFalse(pool.tryExecute(ran::countDown));
            // The check uses 900 ms against the 1000 ms timeout to leave slack for timing.
            assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 900);

            new Thread(() -> {
                sleepQuietly(30);
                release.countDown();
            }).start();
            assertTrue(pool.tryExecute(ran::countDown));
            assertTrue(ran.await(5, TimeUnit.SECONDS));
        } finally {
            pool.shutdownNow();
        }
    }

    private static void awaitQuietly(CountDownLatch l) {
        try {
            l.await();
        } catch (InterruptedException e) {
            // Setting the interrupt flag again keeps the interruption visible to the pool thread.
            Thread.currentThread().interrupt();
        }
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
