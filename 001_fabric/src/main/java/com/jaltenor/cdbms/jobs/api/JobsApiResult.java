package com.jaltenor.cdbms.jobs.api;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Result of a JobsApi call: the jobs it touched, and a wait until the change took effect.
 */
public class JobsApiResult {
    public static final JobsApiResult EMPTY = new JobsApiResult(Collections.emptyList());

    private final List<JobEntityWrapper> jobs;

    public JobsApiResult(List<JobEntityWrapper> jobs) {
        this.jobs = jobs;
    }

    public List<JobEntityWrapper> jobs() {
        return jobs;
    }

    /**
     * Waits until the scheduler applied the change to every job.
     */
    public void waitForIt() throws ExecutionException, InterruptedException {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Waits up to timeoutMillis until the scheduler applied the change to every job.
     */
    public void waitForIt(long timeoutMillis) throws ExecutionException, InterruptedException, TimeoutException {
        throw new UnsupportedOperationException("gap");
    }
}
