package com.jaltenor.cdbms.jobs;

/**
 * A schedule given as a fixed interval between runs, counted from the end of the last run. An
 * interval of 0 means one run only.
 */
public class IntervalExecutionTime implements JobsExecutionTime {
    private final long intervalMillis;

    public IntervalExecutionTime(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    /**
     * The interval itself, whatever nowMillis is, since the interval counts from the last run;
     * Long.MAX_VALUE for a one-run job.
     */
    @Override
    public long timeToNextExecution(long nowMillis) {
        return intervalMillis <= 0 ? Long.MAX_VALUE : intervalMillis;
    }
}
