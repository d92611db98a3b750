package com.jaltenor.cdbms.finder.jobs;

import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.internalDb.InternalDb;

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
        throw new UnsupportedOperationException("gap");
    }

    public static void startPartitionedDeltaJobs(String luName, int numberOfJobs, String affinity) {
        throw new UnsupportedOperationException("gap");
    }
}
