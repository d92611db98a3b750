package com.jaltenor.mdbf.api;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.mdbf.event.DataChangeEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Stream-sync workers: events are taken in order by one finder thread, the work of each instance runs on
 * the lane its key hashes to, so the changes of an instance keep their order. Idle threads end by themselves.
 */
public class SyncStreamWorkersImpl implements SyncStreamWorkers {
    private static final Log log = Log.a(SyncStreamWorkersImpl.class);

    /** The number of instance lanes (and of the connections they write through). */
    public static final int WORKERS = 4;

    private final ExecutorService finder = lane("stream-sync-finder");
    private final ExecutorService[] lanes = new ExecutorService[WORKERS];
    private final Object lock = new Object();
    private int pending;

    public SyncStreamWorkersImpl() {
        for (int i = 0; i < WORKERS; i++) {
            lanes[i] = lane("stream-sync-" + i);
        }
    }

    private static ExecutorService lane(String name) {
        ThreadPoolExecutor e = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        e.allowCoreThreadTimeOut(true);
        return e;
    }

    @Override
    public void dispatch(DataChangeEvent event, Runnable task) {
        submit(finder, task);
    }

    @Override
    public void dispatch(String key, Runnable task) {
        submit(lanes[Math.floorMod(String.valueOf(key).hashCode(), WORKERS)], task);
    }

    private void submit(ExecutorService lane, Runnable task) {
        synchronized (lock) {
            pending++;
        }
        lane.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                log.warn("A stream sync task failed", t);
            } finally {
                synchronized (lock) {
                    pending--;
                    lock.notifyAll();
                }
            }
        });
    }

    @Override
    public void dispatchJoin(BooleanSupplier aborted) {
        synchronized (lock) {
            while (pending > 0 && !aborted.getAsBoolean()) {
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Stops the threads; queued tasks are dropped.
     */
    public void shutdown() {
        finder.shutdownNow();
        for (ExecutorService lane : lanes) {
            lane.shutdownNow();
        }
    }
}
