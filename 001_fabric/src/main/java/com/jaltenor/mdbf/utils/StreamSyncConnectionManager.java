package com.jaltenor.mdbf.utils;

import com.jaltenor.fabric.session.Session;

/**
 * The connections stream sync workers write through.
 */
public interface StreamSyncConnectionManager {

    void initConnections(Session session);

    /**
     * Takes a free connection, waiting for one; give it back with {@link #release(Session)}.
     */
    Session borrow() throws InterruptedException;

    void release(Session connection);

    void close();
}
