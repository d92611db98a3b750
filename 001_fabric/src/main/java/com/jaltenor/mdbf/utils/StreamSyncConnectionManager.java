package com.jaltenor.mdbf.utils;

import com.jaltenor.fabric.session.Session;

/**
 * The connections stream sync workers write through.
 */
public interface StreamSyncConnectionManager {

    void initConnections(Session session);

    void close();
}
