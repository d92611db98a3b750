package com.jaltenor.cdbms.jobs;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbJobs;

import java.util.List;

/**
 * Helpers around jobs: job names, schedule kind, and the start, stop and refresh of an LU's jobs.
 */
public class JobsUtils {
    private JobsUtils() {
    }

    /**
     * Joins the parts with dots, e.g. ("CUSTOMER", "orders") gives "CUSTOMER.orders", the form
     * that START_JOB splits back into LU and function or parser.
     */
    public static String generateJobIdentifier(String... parts) {
        return String.join(".", parts);
    }

    /**
     * True when the job's execution interval is a cron expression rather than an interval.
     */
    public static boolean isCronJob(JobEntity entity) {
        throw new UnsupportedOperationException("gap");
    }

    public static boolean isJobRunning(JobEntity.JobType type, String name, String uid) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Every job that is not archived.
     */
    public static List<JobEntity> selectNotArchived() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * True when the job belongs to the LU.
     */
    public static boolean filterByLuName(JobEntity entity, String luName) {
        throw new UnsupportedOperationException("gap");
    }

    public static void stopJobs(List<JobEntity> jobs) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Restarts the jobs that a deploy of the LU defines.
     */
    public static void refreshJobs(String luName, LUType luType, boolean redeploy, String deployFlowId) {
        throw new UnsupportedOperationException("gap");
    }

    public static void startBroadwayJobs(LUType luType, List<LudbJobs.LudbJob> jobs) {
        throw new UnsupportedOperationException("gap");
    }

    public static void startInterfaceListeners(String luName, List<LudbJobs.LudbJob> jobs) {
        throw new UnsupportedOperationException("gap");
    }
}
