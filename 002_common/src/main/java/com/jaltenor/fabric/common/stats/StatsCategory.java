package com.jaltenor.fabric.common.stats;

/**
 * Used for generating stats MBean paths: <br>
 * <br> -- process <br>
 * &nbsp; &nbsp; | -- user
 */
enum StatsCategory {
    /**
     * Java runtime (gc, threads, memory, etc.)
     */
    process,

    /**
     * Fabric activity, roughly by IID
     */
    actions,

    /**
     * Log-info, duration & response sizes, by action, flow, entity etc.
     */
    transactions,

    /**
     * Resources, by node, resource, & key
     */
    resources,

    /**
     * Write/update operations, by action, entity, table, insert/update/delete, etc.
     */
    mdb,

    /**
     * Performance stats by internal MDB implementation component
     * (query-plan, column extraction, secondary index, rules, etc.)
     */
    mdbPerf,

    /**
     * Scanned IIDs, found IIDs...
     */
    iidFinder,

    /**
     * Like the other constants, its name forms part of the MBean path.
     */
    broadway,

    /**
     * CDC Tracker
     */
    cdc,

    /**
     * Search operation stats by node, by action (random, api, uid, island, etc.)
     */
    search,

    /**
     * Cassandra mdb activity
     */
    cassandra,

    /**
     * Custom stats
     */
    custom,

}
