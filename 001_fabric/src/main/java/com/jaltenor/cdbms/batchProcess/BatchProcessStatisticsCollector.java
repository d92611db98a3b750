package com.jaltenor.cdbms.batchProcess;

import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the statistics of a running batch process: the entities that succeeded and failed, the
 * numbers of the succeeded entities' results summed by name, and the duration.
 */
public class BatchProcessStatisticsCollector {
    private final long start = Time.now();
    private int succeeded;
    private int failed;
    private int total;
    private final Map<String, Number> aggregated = new LinkedHashMap<>();

    public synchronized void setTotal(int total) {
        this.total = total;
    }

    /**
     * Counts one handled entity.
     */
    public synchronized void add(ProcessItemResult result) {
        if (result.getStatus().isFailureStatus()) {
            failed++;
            return;
        }
        succeeded++;
        addResults(aggregated, result.getResultsJSON());
    }

    /**
     * Adds the numbers of a result JSON object to the sums by name (as Long); other values are
     * skipped.
     */
    static void addResults(Map<String, Number> sums, String resultsJson) {
        if (Util.isEmpty(resultsJson)) {
            return;
        }
        Map<?, ?> values = Util.safeExecution(() -> (Map<?, ?>) Json.get().fromJson(resultsJson, Map.class)).orElse(null);
        if (values != null) {
            values.forEach((k, v) -> {
                if (v instanceof Number n) {
                    sums.merge(String.valueOf(k), n.longValue(), (a, b) -> a.longValue() + b.longValue());
                }
            });
        }
    }

    public synchronized BatchProcessStatisticsSnapshot getSnapShot() {
        Map<String, Integer> results = new LinkedHashMap<>();
        aggregated.forEach((k, v) -> results.put(k, v.intValue()));
        return new BatchProcessStatisticsSnapshot(succeeded, failed, total, results, (Time.now() - start) / Time.SECOND);
    }
}
