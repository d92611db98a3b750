/*
 * Process-wide entry point: submit routes each request to the executor picked by a factory,
 * creating a default handler backed by SyncExecutor.factory on first use.
 */
package com.jaltenor.fabric.session.sync;

import java.util.function.Function;

public class SyncRequestHandler {

    private static volatile SyncRequestHandler instance;

    private Function<SyncRequest, SyncExecutor<SyncRequest>> factory;

    /**
     * The unsynchronized null check is repeated inside the synchronized init, so concurrent first
     * calls create only one handler; volatile makes it visible to other threads.
     */
    public static SyncResponse submit(SyncRequest request) throws Exception {
        if (instance == null) init();
        return instance.execute(request);
    }

    private static synchronized void init() {
        if (instance != null) return;
        instance = new SyncRequestHandler(SyncExecutor::factory);
    }

    /**
     * Replaces the shared handler, for example with a custom factory; once it is set, submit skips
     * the lazy init.
     */
    public static void instance(SyncRequestHandler handler){
        instance = handler;
    }

    public SyncRequestHandler(Function<SyncRequest, SyncExecutor<SyncRequest>> factory) {
        this.factory = factory;
    }

    /**
     * If the factory returns null for an unknown request class, this throws NullPointerException.
     */
    public SyncResponse execute(SyncRequest request) throws Exception {
        return factory.apply(request).execute(request);
    }
}
