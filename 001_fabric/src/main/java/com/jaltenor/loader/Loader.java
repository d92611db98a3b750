package com.jaltenor.loader;

import com.jaltenor.fabric.common.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads rows into the finder cache tables in the background: the loads of every loader run in
 * submit order on one shared worker thread.
 */
public class Loader {
    private static final Log log = Log.a(Loader.class);
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "finder-loader");
        t.setDaemon(true);
        return t;
    });

    private final List<CompletableFuture<Void>> pending = new ArrayList<>();
    private volatile boolean failed;

    /**
     * Queues a load.
     */
    public synchronized void load(Runnable load) {
        pending.add(CompletableFuture.runAsync(() -> {
            try {
                load.run();
            } catch (RuntimeException e) {
                failed = true;
                log.error("Finder load failed", e);
                throw e;
            }
        }, WORKER));
    }

    /**
     * Waits until the loads queued so far by any loader are done.
     */
    public static void drain() {
        CompletableFuture.runAsync(() -> {
        }, WORKER).join();
    }

    /**
     * Waits until every queued load is done; passed when none of this loader's loads failed.
     */
    public LoaderResult join() {
        List<CompletableFuture<Void>> toWait;
        synchronized (this) {
            toWait = new ArrayList<>(pending);
            pending.clear();
        }
        toWait.forEach(f -> f.exceptionally(e -> null).join());
        return new LoaderResult(!failed);
    }
}
