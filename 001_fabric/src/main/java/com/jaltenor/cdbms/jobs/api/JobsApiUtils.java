package com.jaltenor.cdbms.jobs.api;

import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobsDao;
import com.jaltenor.fabric.common.Util;

import java.util.List;

/**
 * Helpers over the scheduler API: affinity validation, job selection and waiting for a job.
 */
public class JobsApiUtils {
    private JobsApiUtils() {
    }

    /**
     * Throws IllegalArgumentException, with a message for the user, when the affinity is not valid
     * for the job: no node of the cluster meets it, or (with checkNodes) no ALIVE node does. An
     * empty affinity is met by every node.
     */
    public static void validateAffinity(String affinity, String jobName, boolean checkNodes) {
        if (Util.isEmpty(affinity)) {
            return;
        }
        FabricClusterAPI.NodeStatus status = checkNodes ? FabricClusterAPI.NodeStatus.ALIVE : null;
        if (FabricClusterAPI.getNodes(affinity, Consistency.LOCAL_QUORUM, status).isEmpty()) {
            throw new IllegalArgumentException(String.format("No %snode meets the affinity '%s' of job '%s'", checkNodes ? "alive " : "", affinity, jobName));
        }
    }

    /**
     * Waits up to timeoutMillis for the job to leave the in-process state; true when it did (or no
     * such job exists).
     */
    public static boolean waitInProgress(JobEntity.JobType type, String name, String uid, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            JobEntity e = JobsDao.INSTANCE.get(type, name, uid);
            if (e == null || !e.getStatus().isInProcess()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Util.sleep(100);
        }
    }

    /**
     * The jobs of the type matching name and uid; a null filter matches every job.
     */
    public static List<JobEntity> select(JobEntity.JobType type, String name, String uid) {
        return JobsDao.INSTANCE.select(type, name, uid);
    }
}
