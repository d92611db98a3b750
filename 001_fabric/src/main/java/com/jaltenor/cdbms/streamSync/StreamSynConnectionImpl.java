package com.jaltenor.cdbms.streamSync;

import com.jaltenor.fabric.session.Session;
import com.jaltenor.mdbf.utils.StreamSyncConnectionManager;

/**
 * The connection manager of stream sync: connections cloned from the flow's Fabric session.
 */
public class StreamSynConnectionImpl implements StreamSyncConnectionManager {

    public StreamSynConnectionImpl() {
    }

    @Override
    public void initConnections(Session session) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("gap");
    }
}
