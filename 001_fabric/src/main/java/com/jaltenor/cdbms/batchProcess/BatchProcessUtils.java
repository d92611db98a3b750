package com.jaltenor.cdbms.batchProcess;

import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.api.JobEntityWrapper;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.fabric.common.Util;

import java.util.List;

/**
 * Naming helpers of batch processes and lookup of a batch's job. A batch execution id is
 * "&lt;batch id&gt;_&lt;execution id&gt;" (a batch id holds no '_').
 */
public class BatchProcessUtils {
    private BatchProcessUtils() {
    }

    public static String batchProcessExecutionId(String batchProcessId, String executionId) {
        return batchProcessId + "_" + executionId;
    }

    /**
     * The batch id part of a batch execution id.
     */
    public static String batchProcessId(String batchProcessExecutionId) {
        int i = batchProcessExecutionId.indexOf('_');
        return i < 0 ? batchProcessExecutionId : batchProcessExecutionId.substring(0, i);
    }

    /**
     * The execution id part of a batch execution id.
     */
    public static String executionId(String batchProcessExecutionId) {
        int i = batchProcessExecutionId.indexOf('_');
        return i < 0 ? "" : batchProcessExecutionId.substring(i + 1);
    }

    /**
     * Name of the BATCH_JOB that runs the LU's async batches: the LU name.
     */
    public static String jobName(String luName) {
        return luName;
    }

    /**
     * The BATCH_JOB of the batch: the LU's batch job whose "bid" argument is the batch, else the
     * one with the job uid; null when none is found (a synchronous batch has no job).
     */
    public static JobEntityWrapper findJob(String jobUid, String luName, String batchProcessId) {
        List<JobEntityWrapper> jobs = JobsApi.status(JobEntity.JobType.BATCH_JOB, jobName(luName)).jobs();
        return jobs.stream().filter(j -> batchProcessId.equals(j.getEntity().getArguments().get("bid"))).findFirst()
                .orElseGet(() -> Util.isEmpty(jobUid) ? null
                        : jobs.stream().filter(j -> jobUid.equals(j.getEntity().getUid())).findFirst().orElse(null));
    }
}
