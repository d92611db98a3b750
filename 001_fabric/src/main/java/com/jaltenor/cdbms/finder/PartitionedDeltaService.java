package com.jaltenor.cdbms.finder;

import com.jaltenor.cdbms.exceptions.DeltaOwnerNotFoundException;
import com.jaltenor.cdbms.finder.queues.FinderQueueResult;

import java.util.stream.Stream;

/**
 * The pending source updates (deltas) of proactive LU instances, stored by IID range, with the count of failed
 * syncs per instance.
 */
public class PartitionedDeltaService {
    private static final PartitionedDeltaService INSTANCE = new PartitionedDeltaService();

    private PartitionedDeltaService() {
    }

    public static PartitionedDeltaService getInstance() {
        return INSTANCE;
    }

    /**
     * The pending updates of the instance in offset order; close the stream after use. {@code fromLastRead}
     * starts after the updates already read.
     */
    public Stream<FinderQueueResult> readAllUpdates(String luName, String iid, boolean fromLastRead) {
        throw new UnsupportedOperationException("gap");
    }

    public boolean hasUpdates(String luName, String iid) throws DeltaOwnerNotFoundException {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Deletes the instance's updates up to and including that offset.
     */
    public void deleteOldUpdates(String luName, String iid, long offset) {
        throw new UnsupportedOperationException("gap");
    }

    public void deleteAllIidUpdates(String luName, String iid) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Deletes the LU's updates of one partition, or of all with "-1".
     */
    public void deleteLuData(String luName, String partition) {
        throw new UnsupportedOperationException("gap");
    }

    public int getSyncRetriesNum(String luName, String iid) {
        throw new UnsupportedOperationException("gap");
    }

    public void incSyncRetries(String luName, String iid) {
        throw new UnsupportedOperationException("gap");
    }
}
