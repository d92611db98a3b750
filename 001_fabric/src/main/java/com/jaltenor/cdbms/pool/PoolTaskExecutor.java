/*
 * Runs submitted tasks on a fixed set of worker threads until shut down.
 */
package com.jaltenor.cdbms.pool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A fixed-size pool of threads that runs submitted tasks.
 */
public class PoolTaskExecutor {

    private final ExecutorService executor;

    public PoolTaskExecutor(int size) {
        // A size below one throws IllegalArgumentException.
        this.executor = Executors.newFixedThreadPool(size);
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    public void shutdown() {
        // Queued tasks still run; later submits are rejected.
        executor.shutdown();
    }
}
