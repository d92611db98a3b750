package com.jaltenor.cdbms.finder.refactor;

import com.jaltenor.fabric.common.ClusterUtil;

/**
 * Kafka names of the instance finder.
 */
public final class IidfKafkaUtils {

    private IidfKafkaUtils() {
    }

    /**
     * The topic the partitioned delta of the LU goes to: {@code PartitionedDelta.<lu>} with the cluster's
     * keyspace suffix.
     */
    public static String getKafkaPartitionedDeltaTopic(String luName) {
        return "PartitionedDelta." + luName + ClusterUtil.getKeyspaceSuffix();
    }
}
