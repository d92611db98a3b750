package com.jaltenor.cdbms.finder.api;

import com.jaltenor.cdbms.finder.PartitionedDeltaService;

/**
 * Entry points of the instance finder: writes to an LU instance become delta updates applied at its next sync.
 */
public final class IidFinderApi {
    private static volatile PartitionedDeltaService deltaService;

    private IidFinderApi() {
    }

    /**
     * The store delta updates go to.
     */
    public static void setDeltaService(PartitionedDeltaService service) {
        deltaService = service;
    }

    /**
     * Queues an update statement on a table of the instance as a delta.
     */
    public static void applySORUpdate(String luName, String tableName, String iid, String sql) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Queues a prepared update statement and its parameters on a table of the instance as a delta.
     */
    public static void applyUpdate(String luName, String tableName, String iid, String sql, Object[] params) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Creates the finder tables of a deployed LU.
     */
    public static void initTables(String luName) {
        throw new UnsupportedOperationException("gap");
    }
}
