package com.jaltenor.cdbms.finder.jobs;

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
        throw new UnsupportedOperationException("gap");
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
