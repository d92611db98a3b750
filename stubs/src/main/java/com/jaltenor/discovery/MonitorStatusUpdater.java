// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery;

import com.jaltenor.discovery.graph.CatalogGraph;

/**
 * Records the progress of the stages of a crawler run (read back as StatusRecords): per stage its
 * total, progress and duration (Long values), and any other value a stage sets.
 */
public class MonitorStatusUpdater {
    private static final MonitorStatusUpdater INSTANCE = new MonitorStatusUpdater();
    private static final String START = "startTime";

    private final CatalogGraph graph = CatalogGraph.INSTANCE;

    private MonitorStatusUpdater() {
    }

    public static MonitorStatusUpdater getInstance() {
        return INSTANCE;
    }

    /**
     * Adds delta to the stage's total.
     */
    public void updateTotal(String stage, String uuid, long delta) {
        graph.addStatus(uuid, stage, "total", delta);
    }

    public void setTotal(String stage, String uuid, long total) {
        graph.status(uuid, stage, "total", total);
    }

    /**
     * Adds delta to the stage's progress.
     */
    public void updateProgress(String stage, String uuid, long delta) {
        graph.addStatus(uuid, stage, "progress", delta);
    }

    /**
     * Marks the start of the stage.
     */
    public void registerDuration(String stage, String uuid) {
        graph.status(uuid, stage, START, System.currentTimeMillis());
        graph.status(uuid, stage, "duration", 0L);
    }

    /**
     * Records the time spent in the stage since registerDuration, in milliseconds.
     */
    public void updateDuration(String stage, String uuid) {
        Object start = graph.status(uuid, stage, START);
        if (start instanceof Long s) graph.status(uuid, stage, "duration", System.currentTimeMillis() - s);
    }

    /**
     * Sets a value of the stage, such as the version number that versionCreation wrote.
     */
    public void set(String stage, String uuid, String key, Object value) {
        graph.status(uuid, stage, key, value);
    }
}
