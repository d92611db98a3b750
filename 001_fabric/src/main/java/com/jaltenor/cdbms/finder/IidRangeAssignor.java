package com.jaltenor.cdbms.finder;

import com.jaltenor.cdbms.exceptions.DeltaOwnerNotFoundException;

/**
 * Assigns the IID ranges (partitions) of partitioned delta to cluster nodes and tells which node owns an IID.
 */
public class IidRangeAssignor {
    private static volatile IidRangeAssignor instance;

    private IidRangeAssignor() {
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * The assignor; throws IllegalStateException before it was initialized.
     */
    public static IidRangeAssignor getInstance() {
        IidRangeAssignor i = instance;
        if (i == null) {
            throw new IllegalStateException("IID range assignor is not initialized");
        }
        return i;
    }

    /**
     * The GUID of the node that owns the IID's range.
     */
    public String getIidOwner(String luName, String iid) throws DeltaOwnerNotFoundException {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The number of partitions of the LU, or null when it has none.
     */
    public Integer getNumOfPartitions(String luName) {
        throw new UnsupportedOperationException("gap");
    }

    public void close() {
        throw new UnsupportedOperationException("gap");
    }
}
