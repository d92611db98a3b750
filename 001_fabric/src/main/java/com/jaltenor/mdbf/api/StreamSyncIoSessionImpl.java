package com.jaltenor.mdbf.api;

import com.jaltenor.fabric.common.io.AbstractIoSession;
import com.jaltenor.mdbf.finder.StreamSyncDispatcher;
import com.jaltenor.mdbf.finder.StreamSyncDispatcherImpl;
import com.jaltenor.mdbf.utils.StreamSyncConnectionManager;

import java.util.Map;

/**
 * The "mdbFinder" session of one flow run: its dispatcher, workers and connection manager, shared by the
 * actors of the run. Closing it stops the workers and closes the connections.
 */
public class StreamSyncIoSessionImpl extends AbstractIoSession implements StreamSyncIoSession {
    private final StreamSyncDispatcherImpl finder = new StreamSyncDispatcherImpl();
    private final SyncStreamWorkersImpl workers = new SyncStreamWorkersImpl();
    private volatile StreamSyncConnectionManager connManager;

    @Override
    public StreamSyncDispatcher getFinder() {
        return finder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T object(Map<String, Object> params) {
        return (T) workers;
    }

    @Override
    public StreamSyncConnectionManager getConnManager() {
        return connManager;
    }

    @Override
    public void setConnManager(StreamSyncConnectionManager connManager) {
        this.connManager = connManager;
    }

    @Override
    public void abort() {
        finder.abort();
    }

    @Override
    public void close() {
        workers.shutdown();
        StreamSyncConnectionManager c = connManager;
        if (c != null) {
            c.close();
        }
    }

    @Override
    public String productName() {
        return "mdbFinder";
    }
}
