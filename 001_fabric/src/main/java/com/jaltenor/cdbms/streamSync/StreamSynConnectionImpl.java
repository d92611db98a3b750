/*
 * Keeps a pool of Fabric sessions for stream sync workers, all cloned from one session:
 * initConnections fills it, borrow and release lend a session out and take it back, and close
 * shuts every session down. connections lists every session so close reaches those still lent out,
 * while free queues only the available ones.
 */
package com.jaltenor.cdbms.streamSync;

import com.jaltenor.cdbms.shared.session.FabricSessionService;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.mdbf.api.SyncStreamWorkersImpl;
import com.jaltenor.mdbf.utils.StreamSyncConnectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The connection manager of stream sync: connections cloned from the flow's Fabric session, one per worker.
 */
public class StreamSynConnectionImpl implements StreamSyncConnectionManager {
    private static final Log log = Log.a(StreamSynConnectionImpl.class);

    private final List<Session> connections = new ArrayList<>();
    private final BlockingQueue<Session> free = new LinkedBlockingQueue<>();

    public StreamSynConnectionImpl() {
    }

    @Override
    public synchronized void initConnections(Session session) {
        // Closing first lets a repeated call replace the pool instead of adding to it.
        close();
        for (int i = 0; i < SyncStreamWorkersImpl.WORKERS; i++) {
            Session c = FabricSessionService.clone(session);
            connections.add(c);
            free.add(c);
        }
    }

    @Override
    public Session borrow() throws InterruptedException {
        if (connections.isEmpty()) {
            throw new IllegalStateException("The stream sync connections are not open");
        }
        // Blocks until another thread releases a session when all of them are lent out.
        return free.take();
    }

    @Override
    public void release(Session connection) {
        free.add(connection);
    }

    @Override
    public synchronized void close() {
        for (Session c : connections) {
            try {
                c.close();
            } catch (Exception e) {
                // A session that fails to close is logged and skipped so the rest still get
                // closed.
                log.warn("Failed to close a stream sync connection", e);
            }
        }
        connections.clear();
        free.clear();
    }
}
