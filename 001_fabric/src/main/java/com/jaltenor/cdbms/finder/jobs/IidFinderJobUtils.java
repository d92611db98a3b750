package com.jaltenor.cdbms.finder.jobs;

import com.jaltenor.cdbms.cluster.Affinity;
import com.jaltenor.cdbms.finder.IidRangeAssignor;
import com.jaltenor.cdbms.finder.PartitionedDeltaConfig;
import com.jaltenor.cdbms.finder.refactor.IidfKafkaUtils;
import com.jaltenor.cdbms.interfaces.pubsub.PubSubMessageAPI;
import com.jaltenor.cdbms.jobs.JobContainer;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobFactory;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.basic.pubsub.PubSubDefaults;
import com.jaltenor.internalDb.InternalDb;

import java.util.HashMap;
import java.util.List;

/**
 * Helpers of the instance finder's jobs and topics.
 */
public final class IidFinderJobUtils {

    private IidFinderJobUtils() {
    }

    /**
     * True when the finder's keyspace exists in the system DB.
     */
    public static boolean isFinderKeyspaceExists() {
        return InternalDb.instance.execute("PRAGMA database_list", List.of()).stream().anyMatch(r -> finderKeyspace().equalsIgnoreCase(r.getString("name")));
    }

    /** The finder's keyspace: k2iidf with the cluster's keyspace suffix. */
    public static String finderKeyspace() {
        return "k2iidf" + ClusterUtil.getKeyspaceSuffix();
    }

    /**
     * Creates the topic with that many partitions, with the admin settings of the config section.
     */
    public static void createTopic(String topic, int numberOfPartitions, String configSection) {
        try (IoSession session = pubSub(configSection)) {
            session.createTopic(Util.map(PubSubDefaults.TOPIC.getName(), topic, PubSubDefaults.PARTITIONS.getName(), (long) numberOfPartitions));
        } catch (Exception e) {
            throw Util.wrapCause(IllegalStateException::new, e);
        }
    }

    /**
     * Starts the LU's partitioned delta jobs {@code PARTITIONED_DELTA_JOB_<lu>_<n>} (n from 0), each reading the
     * LU's delta topic into the partitioned delta, with the affinity and the configured job affinity; the LU's
     * IID ranges follow the topic's partitions.
     */
    public static void startPartitionedDeltaJobs(String luName, int numberOfJobs, String affinity) {
        JobFactory.INSTANCE.register(new JobContainer(JobEntity.JobType.PARTITIONED_DELTA_JOB, PartitionedDeltaJob::new));
        String topic = IidfKafkaUtils.getKafkaPartitionedDeltaTopic(luName);
        try (IoSession session = pubSub("partitioned_delta")) {
            if (session.isTopicExist(topic)) {
                IidRangeAssignor.init();
                IidRangeAssignor.getInstance().setNumOfPartitions(luName, session.describeTopic(topic).getPartitionCount());
            }
        } catch (Exception e) {
            throw Util.wrapCause(IllegalStateException::new, e);
        }
        Affinity aff = Affinity.from(affinity);
        aff.add(Configurator.load(PartitionedDeltaConfig.class).PARTITIONED_DELTA_JOB_AFFINITY);
        for (int i = 0; i < numberOfJobs; i++) {
            String name = JobEntity.JobType.PARTITIONED_DELTA_JOB + "_" + luName + "_" + i;
            JobsApi.start(JobEntity.JobType.PARTITIONED_DELTA_JOB, name, name, Util.map("lu", luName, "topic", topic), aff, null, true);
        }
    }

    /**
     * A session of the pub/sub section, or of default_pubsub when the section names no broker.
     */
    static IoSession pubSub(String configSection) throws Exception {
        IoSession session = new PubSubMessageAPI().createSession(configSection, new HashMap<>());
        return session != null ? session : new PubSubMessageAPI().createSession("default_pubsub", new HashMap<>());
    }
}
