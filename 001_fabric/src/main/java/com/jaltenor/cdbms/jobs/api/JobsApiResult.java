package com.jaltenor.cdbms.jobs.api;

import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobStatus;
import com.jaltenor.cdbms.jobs.JobsDao;
import com.jaltenor.fabric.common.Util;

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
        try {
            waitForIt(Long.MAX_VALUE);
        } catch (TimeoutException e) {
            throw new ExecutionException(e);
        }
    }

    /**
     * Waits up to timeoutMillis until the scheduler applied the change to every job: until none of
     * them is WAITING, RESTART or STOPPING any more (or it was removed).
     */
    public void waitForIt(long timeoutMillis) throws ExecutionException, InterruptedException, TimeoutException {
        long end = timeoutMillis == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMillis;
        for (JobEntityWrapper w : jobs) {
            JobEntity e = w.getEntity();
            while (true) {
                JobEntity now = JobsDao.INSTANCE.get(e.getType(), e.getName(), e.getUid());
                if (now == null || !pending(now.getStatus())) {
                    break;
                }
                if (System.currentTimeMillis() >= end) {
                    throw new TimeoutException(String.format("Job %s is still %s", e.key(), now.getStatus()));
                }
                Util.sleep(100);
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
            }
        }
    }

    private static boolean pending(JobStatus status) {
        return status == JobStatus.WAITING || status == JobStatus.RESTART || status == JobStatus.STOPPING;
    }
}
