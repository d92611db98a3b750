package com.jaltenor.cdbms.jobs;

import com.cronutils.Function;

/**
 * Turns a job's execution interval text (an interval or a cron expression) into its schedule.
 */
public class ExecutionTimeGenerator {
    private ExecutionTimeGenerator() {
    }

    /**
     * Validates the interval text and returns the function that builds its schedule.
     */
    public static Function<String, JobsExecutionTime> validateAndGenerate(String interval) {
        throw new UnsupportedOperationException("gap");
    }
}
