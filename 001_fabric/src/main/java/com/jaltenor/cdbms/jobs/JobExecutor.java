package com.jaltenor.cdbms.jobs;

/**
 * Runs jobs for the scheduler.
 */
public class JobExecutor {
    private JobExecutor() {
    }

    /**
     * What the scheduler does with a failed job.
     */
    public enum FailAnd {
        alwaysRetry,
        retryUntilMax,
        noRetry
    }

    /**
     * Fails the running job with the given retry policy. It always throws, so the job stops here.
     */
    public static void failJob(Throwable cause, FailAnd policy) {
        throw new UnsupportedOperationException("gap");
    }
}
