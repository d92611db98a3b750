// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery;

/**
 * Records the progress of the stages of a crawler run (read back as StatusRecords).
 */
public class MonitorStatusUpdater {
    private static final MonitorStatusUpdater INSTANCE = new MonitorStatusUpdater();

    private MonitorStatusUpdater() {
    }

    public static MonitorStatusUpdater getInstance() {
        return INSTANCE;
    }

    /**
     * Adds delta to the stage's total.
     */
    public void updateTotal(String stage, String uuid, long delta) {
        throw new UnsupportedOperationException("gap");
    }

    public void setTotal(String stage, String uuid, long total) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Adds delta to the stage's progress.
     */
    public void updateProgress(String stage, String uuid, long delta) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Marks the start of the stage.
     */
    public void registerDuration(String stage, String uuid) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Records the time spent in the stage since registerDuration.
     */
    public void updateDuration(String stage, String uuid) {
        throw new UnsupportedOperationException("gap");
    }
}
