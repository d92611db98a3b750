package com.jaltenor.cdbms.jobs.api;

import com.jaltenor.cdbms.cluster.Affinity;
import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.exceptions.CdbmsException;
import com.jaltenor.cdbms.exceptions.JobException;
import com.jaltenor.cdbms.jobs.ExecutionTimeGenerator;
import com.jaltenor.cdbms.jobs.JobExecutor;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobStatus;
import com.jaltenor.cdbms.jobs.JobsDao;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The job scheduler's API: start, stop, restart, resume, update and status of jobs, each keyed by
 * (type, name, uid). A null name or uid selects every job of the type with that part; the calls
 * change the jobs table and the scheduler of the node that runs the job acts on it.
 */
public class JobsApi {
    private JobsApi() {
    }

    /**
     * Starts the job; a running job is returned as it is, not applied.
     */
    public static JobsApiResult start(JobEntity.JobType type, String name, String uid, Map<String, String> args,
                                      Affinity affinity, String executionInterval, boolean validateAffinity) {
        return start(type, name, uid, args, affinity, executionInterval, validateAffinity, false);
    }

    /**
     * Starts the job as WAITING, replacing a job of the same key in a final state. A null uid gets
     * a new one. With validateAffinity an affinity that no node of the cluster meets is refused
     * (IllegalArgumentException); with failIfRunning a running job of the same key is refused with
     * JobException(JOB_ALREADY_RUNNING), otherwise it is returned not applied.
     */
    public static JobsApiResult start(JobEntity.JobType type, String name, String uid, Map<String, String> args,
                                      Affinity affinity, String executionInterval, boolean validateAffinity, boolean failIfRunning) {
        if (Util.isEmpty(name)) {
            throw new JobException("A job name is required");
        }
        validateInterval(executionInterval);
        Affinity aff = affinity == null ? new Affinity() : affinity;
        if (validateAffinity && !aff.isEmpty() && FabricClusterAPI.getNodes(aff.toString(), Consistency.LOCAL_QUORUM, null).isEmpty()) {
            throw new IllegalArgumentException(String.format("No nodes found for the affinity '%s' of job '%s'", aff, name));
        }
        String key = uid == null ? UUID.randomUUID().toString() : uid;
        synchronized (JobsDao.LOCK) {
            JobEntity old = JobsDao.INSTANCE.get(type, name, key);
            if (old != null && old.getStatus().isRunning()) {
                if (failIfRunning) {
                    throw new JobException(String.format("Failed to add the job %s '%s' because there is already another non-completed job with the uid '%s'",
                            type, name, key), CdbmsException.ErrorCodes.JOB_ALREADY_RUNNING);
                }
                return new JobsApiResult(List.of(new JobEntityWrapper(old, false, "already running")));
            }
            JobEntity job = new JobEntity(type, name, key, args == null ? new HashMap<>() : new HashMap<>(args), aff, executionInterval,
                    JobStatus.WAITING, Time.now(), 0, 0, false, null, 0, "", null);
            JobsDao.INSTANCE.save(job);
            return new JobsApiResult(List.of(new JobEntityWrapper(job, true)));
        }
    }

    /**
     * Stops the running jobs: a job in process is asked to quit and is STOPPING until its run ends
     * (then TERMINATED); a job waiting for its run is TERMINATED at once. Jobs in a final state are
     * returned not applied.
     */
    public static JobsApiResult stop(JobEntity.JobType type, String name, String uid) {
        List<JobEntity> toQuit = new ArrayList<>();
        JobsApiResult result = change(type, name, uid, e -> {
            if (!e.getStatus().isRunning()) {
                return null;
            }
            if (e.getStatus() == JobStatus.IN_PROCESS || e.getStatus() == JobStatus.STOPPING || JobExecutor.isRunningHere(e)) {
                toQuit.add(e);
                return Util.map("status", JobStatus.STOPPING.name());
            }
            return Util.map("status", JobStatus.TERMINATED.name(), "end_time", Time.now());
        });
        toQuit.forEach(JobExecutor::quit);
        return result;
    }

    /**
     * Runs the jobs again: a job in process is asked to quit and runs again after it ends; any other
     * job is RESTART, which the scheduler runs at once (a cron job at its next time).
     */
    public static JobsApiResult restart(JobEntity.JobType type, String name, String uid) {
        return restart(type, name, uid, null, null, null);
    }

    /**
     * As {@link #restart(JobEntity.JobType, String, String)}, also writing the non-null arguments,
     * the non-empty affinity and the non-null interval.
     */
    public static JobsApiResult restart(JobEntity.JobType type, String name, String uid, Map<String, String> args,
                                        Affinity affinity, String executionInterval) {
        validateInterval(executionInterval);
        List<JobEntity> toQuit = new ArrayList<>();
        JobsApiResult result = change(type, name, uid, e -> {
            if (e.getStatus() == JobStatus.IN_PROCESS || JobExecutor.isRunningHere(e)) {
                toQuit.add(e);
            }
            Map<String, Object> set = values(args, affinity, executionInterval);
            set.put("status", JobStatus.RESTART.name());
            set.put("archived", 0);
            set.put("tries", 0);
            return set;
        });
        toQuit.forEach(JobExecutor::quit);
        return result;
    }

    /**
     * Runs again the jobs in a final state, as WAITING with the given values; running jobs are
     * returned not applied.
     */
    public static JobsApiResult resume(JobEntity.JobType type, String name, String uid, Map<String, String> args,
                                       Affinity affinity, String executionInterval) {
        validateInterval(executionInterval);
        return change(type, name, uid, e -> {
            if (e.getStatus().isRunning()) {
                return null;
            }
            Map<String, Object> set = values(args, affinity, executionInterval);
            set.put("status", JobStatus.WAITING.name());
            set.put("archived", 0);
            set.put("tries", 0);
            return set;
        });
    }

    /**
     * Writes the job's arguments, its affinity (an empty one keeps the stored one) and its interval
     * (null keeps the stored one); resetEndTime sets the end time to 0, so an interval job's next
     * run counts from its creation. Arguments holding no more than "session_scope" keep the stored
     * ones and only replace their session scope; others replace them. The status is left as it is,
     * and a run in process takes the change from its next run.
     */
    public static JobsApiResult update(JobEntity.JobType type, String name, String uid, Map<String, String> args,
                                       Affinity affinity, String executionInterval, boolean resetEndTime) {
        validateInterval(executionInterval);
        return change(type, name, uid, e -> {
            Map<String, String> newArgs = args;
            if (args != null && args.keySet().stream().allMatch("session_scope"::equals)) {
                newArgs = new HashMap<>(e.getArguments());
                newArgs.putAll(args);
            }
            Map<String, Object> set = values(newArgs, affinity, executionInterval);
            if (resetEndTime) {
                set.put("end_time", 0L);
            }
            return set;
        });
    }

    /**
     * Replaces the job's arguments.
     */
    public static JobsApiResult update(JobEntity.JobType type, String name, String uid, Map<String, String> args) {
        validateInterval(null);
        return change(type, name, uid, e -> values(args, null, null));
    }

    public static JobsApiResult status(JobEntity.JobType type) {
        return status(type, null, null);
    }

    public static JobsApiResult status(JobEntity.JobType type, String name) {
        return status(type, name, null);
    }

    public static JobsApiResult status(JobEntity.JobType type, String name, String uid) {
        return new JobsApiResult(JobsDao.INSTANCE.select(type, name, uid).stream().map(e -> new JobEntityWrapper(e, true)).collect(Collectors.toList()));
    }

    private static void validateInterval(String executionInterval) {
        try {
            ExecutionTimeGenerator.validateAndGenerate(executionInterval);
        } catch (IllegalArgumentException e) {
            throw new JobException(e.getMessage());
        }
    }

    private static Map<String, Object> values(Map<String, String> args, Affinity affinity, String executionInterval) {
        Map<String, Object> set = new LinkedHashMap<>();
        if (args != null) {
            Map<String, String> stored = new HashMap<>(args);
            stored.remove("job-creation-time");
            set.put("arguments", Json.get().toJson(stored));
        }
        if (affinity != null && !affinity.isEmpty()) {
            set.put("affinity", affinity.toString());
        }
        if (executionInterval != null) {
            set.put("execution_interval", executionInterval);
        }
        return set;
    }

    /**
     * Applies the change (columns to set, or null for none) to each matching job under the jobs
     * lock and returns the jobs as they are after it, applied when a change was made.
     */
    private static JobsApiResult change(JobEntity.JobType type, String name, String uid, Function<JobEntity, Map<String, Object>> change) {
        List<JobEntityWrapper> res = new ArrayList<>();
        synchronized (JobsDao.LOCK) {
            for (JobEntity e : JobsDao.INSTANCE.select(type, name, uid)) {
                Map<String, Object> set = change.apply(e);
                if (set == null) {
                    res.add(new JobEntityWrapper(e, false));
                } else {
                    if (!set.isEmpty()) {
                        JobsDao.INSTANCE.update(e, set);
                    }
                    res.add(new JobEntityWrapper(JobsDao.INSTANCE.get(e.getType(), e.getName(), e.getUid()), true));
                }
            }
        }
        return new JobsApiResult(res);
    }
}
