package com.jaltenor.cdbms.jobs;

/**
 * The scheduler job that runs Broadway flows.
 */
public class BroadwayJob {
    private BroadwayJob() {
    }

    /**
     * A flow could not be recovered from its recovery point.
     */
    public static class RecoveryException extends RuntimeException {
        public RecoveryException(String message) {
            super(message);
        }
    }
}
