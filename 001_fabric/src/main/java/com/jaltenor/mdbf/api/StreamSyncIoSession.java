package com.jaltenor.mdbf.api;

import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.mdbf.finder.StreamSyncDispatcher;
import com.jaltenor.mdbf.utils.StreamSyncConnectionManager;

/**
 * The "mdbFinder" session of a stream-sync flow: its dispatcher, its workers (as {@code object(null)}) and the
 * connection manager kept across calls.
 */
public interface StreamSyncIoSession extends IoSession {

    StreamSyncDispatcher getFinder();

    StreamSyncConnectionManager getConnManager();

    void setConnManager(StreamSyncConnectionManager connManager);
}
