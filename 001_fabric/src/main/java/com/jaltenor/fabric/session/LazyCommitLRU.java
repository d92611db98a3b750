package com.jaltenor.fabric.session;

import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Holds the settings of the lazy-commit session cache, set once at boot: where its sessions come
 * from, how many it keeps, how long after a write, and the attach policy.
 */
final class LazyCommitLRU implements AutoCloseable {
    private static LazyCommitLRU instance;

    private final Supplier<FabricSession> sessionSupplier;
    private final IntSupplier maxSize;
    private final IntSupplier expireAfterWrite;
    private final TimeUnit expireUnit;
    private final Supplier<String> attachPolicy;

    private LazyCommitLRU(Supplier<FabricSession> sessionSupplier, IntSupplier maxSize, IntSupplier expireAfterWrite, TimeUnit expireUnit, Supplier<String> attachPolicy) {
        this.sessionSupplier = sessionSupplier;
        this.maxSize = maxSize;
        this.expireAfterWrite = expireAfterWrite;
        this.expireUnit = expireUnit;
        this.attachPolicy = attachPolicy;
    }

    static synchronized void initialize(Supplier<FabricSession> sessionSupplier, IntSupplier maxSize, IntSupplier expireAfterWrite, TimeUnit expireUnit, Supplier<String> attachPolicy) {
        instance = new LazyCommitLRU(sessionSupplier, maxSize, expireAfterWrite, expireUnit, attachPolicy);
    }

    static synchronized LazyCommitLRU getInstance() {
        return instance;
    }

    /**
     * Forgets the cache; it holds no session of its own.
     */
    @Override
    public void close() {
        synchronized (LazyCommitLRU.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
