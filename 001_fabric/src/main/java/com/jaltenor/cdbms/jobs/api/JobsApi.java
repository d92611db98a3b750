package com.jaltenor.cdbms.jobs.api;

import com.jaltenor.cdbms.cluster.Affinity;
import com.jaltenor.cdbms.jobs.JobEntity;

import java.util.Map;

/**
 * The job scheduler's API: start, stop, restart, resume, update and status of jobs, each keyed by
 * (type, name, uid).
 */
public class JobsApi {
    private JobsApi() {
    }

    public static JobsApiResult start(JobEntity.JobType type, String name, String uid, Map<String, String> args,
                                      Affinity affinity, String executionInterval, boolean validateAffinity) {
        throw new UnsupportedOperationException("gap");
    }

    public static JobsApiResult start(JobEntity.JobType type, String name, String uid, Map<String, String> args,
                                      Affinity affinity, String executionInterval, boolean validateAffinity, boolean failIfRunning) {
        throw new UnsupportedOperationException("gap");
    }

    public static JobsApiResult stop(JobEntity.JobType type, String name, String uid) {
        throw new UnsupportedOperationException("gap");
    }

    public static JobsApiResult restart(JobEntity.JobType type, String name, String uid) {
        throw new UnsupportedOperationException("gap");
    }

    public static JobsApiResult restart(JobEntity.JobType type, String name, String uid, Map<String, String> args,
                                        Affinity affinity, String executionInterval) {
        throw new UnsupportedOperationException("gap");
    }

    public static JobsApiResult resume(JobEntity.JobType type, String name, String uid, Map<String, String> args,
                                       Affinity affinity, String executionInterval) {
        throw new UnsupportedOperationException("gap");
    }

    public static JobsApiResult update(JobEntity.JobType type, String name, String uid, Map<String, String> args,
                                       Affinity affinity, String executionInterval, boolean resetEndTime) {
        throw new UnsupportedOperationException("gap");
    }

    public static JobsApiResult update(JobEntity.JobType type, String name, String uid, Map<String, String> args) {
        throw new UnsupportedOperationException("gap");
    }

    public static JobsApiResult status(JobEntity.JobType type) {
        throw new UnsupportedOperationException("gap");
    }

    public static JobsApiResult status(JobEntity.JobType type, String name) {
        throw new UnsupportedOperationException("gap");
    }

    public static JobsApiResult status(JobEntity.JobType type, String name, String uid) {
        throw new UnsupportedOperationException("gap");
    }
}
