package com.jaltenor.mdbf.finder;

import com.jaltenor.mdbf.api.SyncStreamWorkers;
import com.jaltenor.mdbf.event.DataChangeEvent;
import com.jaltenor.mdbf.utils.StreamSyncConnectionManager;

/**
 * Finds the instances a change touches and hands their updates to the workers.
 */
public interface StreamSyncDispatcher {

    void dispatch(DataChangeEvent event, String lu, SyncStreamWorkers workers, StreamSyncConnectionManager connections);

    boolean isAborted();
}
