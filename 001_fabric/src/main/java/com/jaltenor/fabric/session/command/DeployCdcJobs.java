/*
 * Refreshes CDC consumer jobs for the CDC types declared in the data change indexes of LU tables.
 * The no-argument refresh walks every LU type name known to Fabric and calls the per-type refresh.
 * For each distinct type in an LU, running transaction publisher jobs are stopped first and then
 * the consumer for that type is refreshed. Only the "Search" type gets a consumer, which
 * refreshJob reuses, restarts or starts based on the job status and arguments.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.cluster.Affinity;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.api.JobEntityWrapper;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.TableObject;
import com.jaltenor.fabric.cdc.CdcConfig;
import com.jaltenor.fabric.cdc.Util;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.session.Fabric;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class DeployCdcJobs {

    private static final Log LOGGER = Log.a(DeployCdcJobs.class);
    /**
     * Argument keys stored on consumer jobs and read back in refreshJob to match a job to a CDC
     * type and to a cluster.
     */
    private static final String CDC_TYPE = "cdc_type";
    private static final String CLUSTER_ID = "clusterid";

    private DeployCdcJobs() {
    }

    static void refresh() {
        Fabric.luTypeList()
                .stream()
                .map(LUType::getTypeByName)
                .forEach(DeployCdcJobs::refresh);
    }

    static void refresh(LUType luType) {
        // The set ensures each type is processed once per LU even when several tables declare it;
        // it is local, so the same type in another LU is processed again.
        Set<String> types = new HashSet<>();
        luType.ludbObjects.values().stream()
                .filter(TableObject.class::isInstance)
                .map(TableObject.class::cast)
                .map(tbl -> tbl.dataChangeIndexes)
                .map(Map::keySet)
                .forEach(set -> set.stream()
                        .filter(type -> !types.contains(type))
                        .forEach(type -> {
                            // The encoded name becomes the consumer's topic and the base of its
                            // group id.
                            String clusteredType = Util.encodeName(type);
                            // Running publishers are stopped before every consumer refresh, once
                            // for each distinct type.
                            com.jaltenor.fabric.common.Util.rte((com.jaltenor.fabric.common.Util.WrapProcedure) DeployCdcJobs::stopPublishersIfRunning);
                            com.jaltenor.fabric.common.Util.rte((com.jaltenor.fabric.common.Util.WrapProcedure) () -> refreshConsumers(clusteredType, type));
                            types.add(type);
                        }));
    }

    /**
     * Stops only publisher jobs whose status reports running, identifying each by its type, name
     * and uid.
     */
    private static void stopPublishersIfRunning() {
        List<JobEntityWrapper> jobs = JobsApi.status(JobEntity.JobType.CDC_TRANSACTION_PUBLISHER, "CDC_TRANSACTION_PUBLISHER").jobs();
        jobs.stream()
                .map(JobEntityWrapper::getEntity)
                .filter(entity -> entity.getStatus().isRunning())
                .forEach(entity -> {
                    JobsApi.stop(entity.getType(), entity.getName(), entity.getUid());
                });
    }

    private static void refreshConsumers(String clusteredType, String cdcType) {
        // Types other than "Search" are skipped with a debug log, although the publishers were
        // already stopped for them.
        if (!"Search".equals(cdcType)) {
            LOGGER.debug("Unsupported consumer for cdc type {}", cdcType);
            return;
        }
        // For example an encoded type T gives topic T and group_id T_gid, together with the
        // current cluster id and the raw cdc type.
        Map<String, String> args = com.jaltenor.fabric.common.Util.map(
                "topic", clusteredType,
                "group_id", clusteredType + "_gid",
                CLUSTER_ID, ClusterUtil.getClusterId(),
                CDC_TYPE, cdcType);
        refreshJob(cdcType, args, Configurator.load(CdcConfig.class).CDC_CONSUMER_JOB_AFFINITY);
    }

    private static void refreshJob(String cdcType, Map<String, String> args, String affinity) {
        // Decides per existing consumer job: a job matches when it has no cdc_type argument or has
        // this type.
        List<JobEntityWrapper> jobs = JobsApi.status(JobEntity.JobType.CDC_TRANSACTION_CONSUMER, JobEntity.JobType.CDC_TRANSACTION_CONSUMER.name()).jobs();
        // Existing consumer jobs matching this cdc type are reused; a new one is started only if none matched
        final boolean[] started = new boolean[1];
        if (!jobs.isEmpty()) {
            String clusterid = ClusterUtil.getClusterId();
            jobs.forEach(job -> {
                Map<String, String> jobsArgs = job.getEntity().getArguments();
                // A matching running job is restarted only when its cluster id differs, with its
                // old arguments overridden by the new ones; a matching stopped job is started with
                // the new arguments and the configured affinity.
                if (!jobsArgs.containsKey(CDC_TYPE) || cdcType.equals(jobsArgs.get(CDC_TYPE))) {
                    started[0] = true;
                    if (job.getEntity().getStatus().isRunning()) {
                        if(!clusterid.equals(jobsArgs.get(CLUSTER_ID))) {
                            Map<String, String> m = new HashMap<>(jobsArgs);
                            m.putAll(args);
                            JobsApi.restart(JobEntity.JobType.CDC_TRANSACTION_CONSUMER, JobEntity.JobType.CDC_TRANSACTION_CONSUMER.name(),  job.getEntity().getUid(), m, job.getEntity().getAffinity(), null);
                        }
                    } else {
                        JobsApi.start(JobEntity.JobType.CDC_TRANSACTION_CONSUMER, JobEntity.JobType.CDC_TRANSACTION_CONSUMER.name(), job.getEntity().getUid(), args, Affinity.from(affinity), null, true);
                    }
                }
            });

        }
        // A new consumer job named after the cdc type is started when no existing job matched.
        if (jobs.isEmpty() || !started[0]) {
            JobsApi.start(JobEntity.JobType.CDC_TRANSACTION_CONSUMER, JobEntity.JobType.CDC_TRANSACTION_CONSUMER.name(), cdcType, args, Affinity.from(affinity), null, true);
        }
    }
}
