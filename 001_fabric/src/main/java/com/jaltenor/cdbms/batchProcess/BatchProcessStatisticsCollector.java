package com.jaltenor.cdbms.batchProcess;

/**
 * Collects the statistics of a running batch process.
 */
public class BatchProcessStatisticsCollector {
    public BatchProcessStatisticsSnapshot getSnapShot() {
        throw new UnsupportedOperationException("gap");
    }
}
