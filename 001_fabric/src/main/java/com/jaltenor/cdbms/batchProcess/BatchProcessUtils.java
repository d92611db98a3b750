package com.jaltenor.cdbms.batchProcess;

import com.jaltenor.cdbms.jobs.api.JobEntityWrapper;

/**
 * Naming helpers of batch processes and lookup of a batch's job.
 */
public class BatchProcessUtils {
    private BatchProcessUtils() {
    }

    /**
     * The batch id part of a batch execution id.
     */
    public static String batchProcessId(String batchProcessExecutionId) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The execution id part of a batch execution id.
     */
    public static String executionId(String batchProcessExecutionId) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Name of the BATCH_JOB that runs the LU's async batches.
     */
    public static String jobName(String luName) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The BATCH_JOB of the batch, or null when none is found.
     */
    public static JobEntityWrapper findJob(String jobUid, String luName, String batchProcessId) {
        throw new UnsupportedOperationException("gap");
    }
}
