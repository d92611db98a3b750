package com.jaltenor.cdbms.finder;

import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.api.JobEntityWrapper;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls the partitioned-delta jobs of an LU.
 */
public final class PartitionDeltaJobsStatus {

    private PartitionDeltaJobsStatus() {
    }

    /**
     * Asks every running partitioned-delta job of the LU ({@code PARTITIONED_DELTA_JOB_<lu>_<n>}) to stop; the
     * result holds the jobs stopped.
     */
    public static JobsApiResult stopPartitionDeltaJobs(String luName) {
        String prefix = JobEntity.JobType.PARTITIONED_DELTA_JOB + "_" + luName + "_";
        List<JobEntityWrapper> stopped = new ArrayList<>();
        JobsApi.status(JobEntity.JobType.PARTITIONED_DELTA_JOB).jobs().stream()
                .map(JobEntityWrapper::getEntity)
                .filter(e -> e.getName().startsWith(prefix) && e.getName().substring(prefix.length()).matches("\\d+"))
                .filter(e -> e.getStatus().isRunning())
                .forEach(e -> stopped.addAll(JobsApi.stop(e.getType(), e.getName(), e.getUid()).jobs()));
        return new JobsApiResult(stopped);
    }
}
