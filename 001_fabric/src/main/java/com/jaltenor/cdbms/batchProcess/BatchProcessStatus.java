package com.jaltenor.cdbms.batchProcess;

/**
 * State of a batch process, stored by name in the batch-process table.
 */
public enum BatchProcessStatus {
    NEW,
    WAITING_FOR_JOB,
    GENERATE_IID_LIST,
    IN_PROGRESS,
    RESUME_FAILURES,
    PAUSED,
    CANCELLED,
    DONE,
    FAILED;

    /**
     * True while the batch is still being worked on; PAUSED, CANCELLED, DONE and FAILED are not.
     */
    public boolean isActive() {
        return switch (this) {
            case NEW, WAITING_FOR_JOB, GENERATE_IID_LIST, IN_PROGRESS, RESUME_FAILURES -> true;
            case PAUSED, CANCELLED, DONE, FAILED -> false;
        };
    }
}
