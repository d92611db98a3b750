/*
 * Holds one moment's counts of a batch, built by the statistics collector's getSnapShot and read
 * by the batch job to report "succeeded, failed of total".
 */
package com.jaltenor.cdbms.batchProcess;

import java.util.Map;

/**
 * Counts of a batch process at one moment: succeeded, failed, total, the aggregated result counts
 * and the duration.
 */
public class BatchProcessStatisticsSnapshot {
    private final int succeeded;
    private final int failed;
    private final int total;
    /**
     * Sums per result name, which the collector keeps as long and cuts to int here.
     */
    private final Map<String, Integer> aggregatedResults;
    /**
     * Whole seconds since the collector was created, truncated by integer division, so 2.9 seconds
     * gives 2.
     */
    private final long durationSeconds;

    public BatchProcessStatisticsSnapshot(int succeeded, int failed, int total, Map<String, Integer> aggregatedResults, long durationSeconds) {
        this.succeeded = succeeded;
        this.failed = failed;
        this.total = total;
        this.aggregatedResults = aggregatedResults;
        this.durationSeconds = durationSeconds;
    }

    public int getSucceeded() {
        return succeeded;
    }

    public int getFailed() {
        return failed;
    }

    public int getTotal() {
        return total;
    }

    public Map<String, Integer> getAggregatedResults() {
        return aggregatedResults;
    }

    public long getDurationSeconds() {
        return durationSeconds;
    }
}
