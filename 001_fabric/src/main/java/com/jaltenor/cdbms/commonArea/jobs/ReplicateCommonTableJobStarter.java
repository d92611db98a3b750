package com.jaltenor.cdbms.commonArea.jobs;

/**
 * Starts and stops the COMMONAREA_TABLE_REPLICATE jobs.
 */
public class ReplicateCommonTableJobStarter {
    private ReplicateCommonTableJobStarter() {
    }

    public static void stopReplicateCommonTableJob() {
        throw new UnsupportedOperationException("gap");
    }
}
