package com.jaltenor.cdbms.jobs;

/**
 * Life-cycle state of a scheduled job. PROCESSED, FAILED and TERMINATED are final; every other
 * state means the job is still alive in the scheduler.
 */
public enum JobStatus {
    WAITING,
    SCHEDULED,
    IN_PROCESS,
    STOPPING,
    RESTART,
    PROCESSED,
    FAILED,
    TERMINATED;

    /**
     * True while the job has not reached a final state.
     */
    public boolean isRunning() {
        return this != PROCESSED && this != FAILED && this != TERMINATED;
    }

    public boolean isInProcess() {
        return this == IN_PROCESS;
    }

    public boolean isFailed() {
        return this == FAILED;
    }
}
