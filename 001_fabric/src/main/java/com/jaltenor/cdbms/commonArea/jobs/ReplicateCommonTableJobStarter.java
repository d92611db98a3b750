package com.jaltenor.cdbms.commonArea.jobs;

import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.fabric.common.Log;

/**
 * Starts and stops the COMMONAREA_TABLE_REPLICATE jobs.
 */
public class ReplicateCommonTableJobStarter {
    private static final Log log = Log.a(ReplicateCommonTableJobStarter.class);

    private ReplicateCommonTableJobStarter() {
    }

    /**
     * Stops every replicate job, waiting a while for them to end.
     */
    public static void stopReplicateCommonTableJob() {
        try {
            JobsApi.stop(JobEntity.JobType.COMMONAREA_TABLE_REPLICATE, null, null).waitForIt(5000);
        } catch (Exception e) {
            log.warn("Failed to stop the common table replicate jobs: {}", e.getMessage());
        }
    }
}
