package com.jaltenor.cdbms.jobs;

/**
 * Schedule of a recurring job.
 */
public interface JobsExecutionTime {
    /**
     * Milliseconds until the next run, counted from nowMillis; Long.MAX_VALUE when no run is left.
     */
    long timeToNextExecution(long nowMillis);
}
