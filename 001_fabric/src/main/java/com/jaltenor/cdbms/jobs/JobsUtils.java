package com.jaltenor.cdbms.jobs;

import com.jaltenor.cdbms.cluster.Affinity;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbJobs;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Helpers around jobs: job names, schedule kind, and the start, stop and refresh of an LU's jobs.
 */
public class JobsUtils {
    private static final Log log = Log.a(JobsUtils.class);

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
        return ExecutionTimeGenerator.isCron(entity.getExecutionInterval());
    }

    public static boolean isJobRunning(JobEntity.JobType type, String name, String uid) {
        return JobsDao.INSTANCE.select(type, name, uid).stream().anyMatch(e -> e.getStatus().isRunning());
    }

    /**
     * Every job that is not archived.
     */
    public static List<JobEntity> selectNotArchived() {
        return JobsDao.INSTANCE.select(null, null, null).stream().filter(e -> !e.isArchived()).collect(Collectors.toList());
    }

    /**
     * True when the job belongs to the LU: its name is the LU name or starts with "LU.", or its
     * "lu_name" argument is the LU.
     */
    public static boolean filterByLuName(JobEntity entity, String luName) {
        String name = entity.getName();
        return name.equalsIgnoreCase(luName) || name.toUpperCase().startsWith(luName.toUpperCase() + ".")
                || luName.equalsIgnoreCase(entity.getArguments().get("lu_name"));
    }

    public static void stopJobs(List<JobEntity> jobs) {
        jobs.forEach(e -> JobsApi.stop(e.getType(), e.getName(), e.getUid()));
    }

    /**
     * Starts the user jobs the deployed LU defines (flows, functions and interface listeners; all
     * but those marked active "false"); on a redeploy a job that still runs is restarted with the
     * new definition. Each job gets the deploy flow id as argument "deploy_flow_id".
     */
    public static void refreshJobs(String luName, LUType luType, boolean redeploy, String deployFlowId) {
        for (LudbJobs.LudbJob job : luType.ludbUserJobs) {
            if ("false".equalsIgnoreCase(job.active)) {
                continue;
            }
            if (!Util.isEmpty(deployFlowId)) {
                job.inputParams.put("deploy_flow_id", deployFlowId);
            }
            Util.safeExecution(() -> {
                if (!Util.isEmpty(job.interfaceName)) {
                    startInterfaceListeners(luName, List.of(job));
                } else if (!Util.isEmpty(job.flowName)) {
                    startBroadwayJobs(luType, List.of(job));
                } else if (!Util.isEmpty(job.functionName)) {
                    startUserJob(generateJobIdentifier(luName, job.functionName), job, redeploy);
                }
            });
        }
    }

    /**
     * Starts each flow as a USER_JOB named "LU.flow" (uid: the job's uid, else the flow name).
     */
    public static void startBroadwayJobs(LUType luType, List<LudbJobs.LudbJob> jobs) {
        for (LudbJobs.LudbJob job : jobs) {
            job.inputParams.put("flowName", job.flowName);
            startUserJob(generateJobIdentifier(luType.luName, job.flowName), job, true);
        }
    }

    /**
     * Starts each interface listener flow as a USER_JOB named "LU.flow", keyed by its interface.
     */
    public static void startInterfaceListeners(String luName, List<LudbJobs.LudbJob> jobs) {
        for (LudbJobs.LudbJob job : jobs) {
            job.inputParams.put("flowName", job.flowName);
            job.inputParams.put("interface", job.interfaceName);
            if (Util.isEmpty(job.uid)) {
                job.uid = job.interfaceName;
            }
            startUserJob(generateJobIdentifier(luName, job.flowName), job, true);
        }
    }

    private static void startUserJob(String name, LudbJobs.LudbJob job, boolean restartRunning) {
        String uid = Util.isEmpty(job.uid) ? name.substring(name.indexOf('.') + 1) : job.uid;
        Map<String, String> args = new HashMap<>(job.inputParams);
        Affinity affinity = Affinity.from(job.affinity);
        if (restartRunning && isJobRunning(JobEntity.JobType.USER_JOB, name, uid)) {
            JobsApi.restart(JobEntity.JobType.USER_JOB, name, uid, args, affinity, Util.def(job.executeEvery, ""));
        } else {
            JobsApi.start(JobEntity.JobType.USER_JOB, name, uid, args, affinity, job.executeEvery, false);
        }
        log.info("User job {} ({}) started", name, uid);
    }
}
