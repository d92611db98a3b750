package com.jaltenor.cdbms.finder.refactor;

/**
 * Kafka names of the instance finder.
 */
public final class IidfKafkaUtils {

    private IidfKafkaUtils() {
    }

    /**
     * The topic the partitioned delta of the LU goes to.
     */
    public static String getKafkaPartitionedDeltaTopic(String luName) {
        throw new UnsupportedOperationException("gap");
    }
}
