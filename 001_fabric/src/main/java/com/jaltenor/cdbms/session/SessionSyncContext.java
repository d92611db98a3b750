package com.jaltenor.cdbms.session;

import com.jaltenor.cdbms.sync.SyncOnDemandContext;
import com.jaltenor.fabric.common.Util;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The sync contexts of one session, one per {@link SyncContext.ContextType}. The sync-on-demand
 * context always exists; others are added on first use. Closing closes every context.
 */
public class SessionSyncContext implements AutoCloseable {
    private final Map<SyncContext.ContextType, SyncContext> contexts = new EnumMap<>(SyncContext.ContextType.class);

    public SessionSyncContext() {
        contexts.put(SyncContext.ContextType.SYNC_ON_DEMAND, new SyncOnDemandContext());
    }

    /**
     * Adds the context the supplier creates, unless one of that type already exists.
     */
    public synchronized void addIfNotExists(SyncContext.ContextType type, Supplier<? extends SyncContext> supplier) {
        contexts.computeIfAbsent(type, t -> supplier.get());
    }

    /**
     * The context of that type, or null when none was added.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SyncContext> T getContext(SyncContext.ContextType type) {
        return (T) contexts.get(type);
    }

    @Override
    public synchronized void close() {
        contexts.values().forEach(Util::safeClose);
        contexts.clear();
    }
}
