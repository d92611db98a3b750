package com.jaltenor.cdbms.pool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Runs tasks on a pool and waits for all of them together.
 */
public class JoinExecutor {

    private final PoolTaskExecutor pool;
    private final List<Future<?>> futures = new ArrayList<>();

    public JoinExecutor(PoolTaskExecutor pool) {
        this.pool = pool;
    }

    public synchronized void execute(Runnable task) {
        futures.add(pool.submit(task));
    }

    /**
     * Waits for every task submitted so far. Returns false if any of them failed, or if the wait
     * was interrupted (the thread's interrupt flag is then set again).
     */
    public boolean join() {
        List<Future<?>> all;
        synchronized (this) {
            all = new ArrayList<>(futures);
            futures.clear();
        }
        boolean ok = true;
        for (Future<?> f : all) {
            try {
                f.get();
            } catch (ExecutionException e) {
                ok = false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return ok;
    }

    public void shutdown() {
        pool.shutdown();
    }
}
