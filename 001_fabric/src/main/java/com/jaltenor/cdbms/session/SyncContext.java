package com.jaltenor.cdbms.session;

/**
 * A piece of per-session sync state kept in the session's {@link SessionSyncContext}. It is
 * closed with the session; closing does nothing unless a context overrides it.
 */
public interface SyncContext extends AutoCloseable {

    /**
     * The kinds of sync context, one of each per session.
     */
    enum ContextType {
        DELETE_NON_UPDATED,
        SYNC_ON_DEMAND
    }

    @Override
    default void close() throws Exception {
    }
}
