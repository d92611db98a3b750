package com.jaltenor.cdbms.finder;

import com.jaltenor.cdbms.jobs.api.JobsApiResult;

/**
 * Controls the partitioned-delta jobs of an LU.
 */
public final class PartitionDeltaJobsStatus {

    private PartitionDeltaJobsStatus() {
    }

    /**
     * Asks every partitioned-delta job of the LU to stop.
     */
    public static JobsApiResult stopPartitionDeltaJobs(String luName) {
        throw new UnsupportedOperationException("gap");
    }
}
