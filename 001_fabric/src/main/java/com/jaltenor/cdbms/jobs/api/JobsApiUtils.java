package com.jaltenor.cdbms.jobs.api;

import com.jaltenor.cdbms.jobs.JobEntity;

import java.util.List;

/**
 * Helpers over the scheduler API: affinity validation, job selection and waiting for a job.
 */
public class JobsApiUtils {
    private JobsApiUtils() {
    }

    /**
     * Throws IllegalArgumentException, with a message for the user, when the affinity is not valid
     * for the job.
     */
    public static void validateAffinity(String affinity, String jobName, boolean checkNodes) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Waits up to timeoutMillis for the job to leave the in-process state; true when it did.
     */
    public static boolean waitInProgress(JobEntity.JobType type, String name, String uid, long timeoutMillis) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The jobs of the type matching name and uid; a null filter matches every job.
     */
    public static List<JobEntity> select(JobEntity.JobType type, String name, String uid) {
        throw new UnsupportedOperationException("gap");
    }
}
