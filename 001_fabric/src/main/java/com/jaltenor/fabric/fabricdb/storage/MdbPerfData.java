package com.jaltenor.fabric.fabricdb.storage;

/**
 * A snapshot of the micro-DB engine's counters, taken by {@code FabricDBConnection.perfSnapshot()}; each
 * field of the snapshot is reported as one row of MEMORY_USAGE.
 */
public class MdbPerfData {

    public MdbPerfData() {
    }
}
