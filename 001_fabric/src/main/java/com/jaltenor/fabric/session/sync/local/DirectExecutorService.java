package com.jaltenor.fabric.session.sync.local;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs each task in the calling thread. One instance is shared by every sync, so shutdown leaves it
 * usable.
 */
final class DirectExecutorService extends AbstractExecutorService {
    static final DirectExecutorService INSTANCE = new DirectExecutorService();

    private DirectExecutorService() {
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }

    @Override
    public void shutdown() {
    }

    @Override
    public List<Runnable> shutdownNow() {
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown() {
        return false;
    }

    @Override
    public boolean isTerminated() {
        return false;
    }

    /**
     * Tasks run to completion before submit returns, so nothing is ever pending.
     */
    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        return true;
    }
}
