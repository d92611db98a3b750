package com.jaltenor.fabric.fabricdb.storage;

/**
 * A snapshot of the micro-DB engine's counters, taken by {@code FabricDBConnection.perfSnapshot()}; each
 * field of the snapshot is reported as one row of MEMORY_USAGE.
 */
public class MdbPerfData {
    public long openConnections;
    public long cachedInstances;
    public long cachedBytes;
    public long attaches;
    public long loads;
    public long saves;
    public long evictions;
    public long lockWaits;

    public MdbPerfData() {
    }
}
