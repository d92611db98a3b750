package com.jaltenor.cdbms.jobs;

import com.jaltenor.cdbms.batchProcess.BatchProcessJob;
import com.jaltenor.cdbms.jobs.interfaces.DataDiscoveryJob;
import com.jaltenor.cdbms.jobs.interfaces.InterfaceJob;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of job types the scheduler can instantiate. The scheduler's own types (USER_JOB,
 * PARSER, INTERFACE, BATCH_JOB, DATA_DISCOVERY_JOB) are registered here; the others are registered
 * at boot by their areas.
 */
public class JobFactory {
    public static final JobFactory INSTANCE = new JobFactory();

    private final Map<JobEntity.JobType, JobContainer> containers = new ConcurrentHashMap<>();

    private JobFactory() {
        register(new JobContainer(JobEntity.JobType.USER_JOB, BroadwayJob::new));
        register(new JobContainer(JobEntity.JobType.PARSER, ParserJob::new));
        register(new JobContainer(JobEntity.JobType.INTERFACE, InterfaceJob::new));
        register(new JobContainer(JobEntity.JobType.BATCH_JOB, BatchProcessJob::new));
        register(new JobContainer(JobEntity.JobType.DATA_DISCOVERY_JOB, DataDiscoveryJob::new));
    }

    /**
     * Registers the container under its type; a later registration of the same type replaces it.
     */
    public void register(JobContainer container) {
        containers.put(container.type, container);
    }

    /**
     * The container of the type, or null when none is registered.
     */
    public JobContainer get(JobEntity.JobType type) {
        return containers.get(type);
    }
}
