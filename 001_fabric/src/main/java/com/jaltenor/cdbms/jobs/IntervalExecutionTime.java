package com.jaltenor.cdbms.jobs;

/**
 * A schedule given as a fixed interval between runs, counted from the end of the last run.
 */
public class IntervalExecutionTime implements JobsExecutionTime {
    @Override
    public long timeToNextExecution(long nowMillis) {
        throw new UnsupportedOperationException("gap");
    }
}
