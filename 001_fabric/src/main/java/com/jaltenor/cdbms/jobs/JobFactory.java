package com.jaltenor.cdbms.jobs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of job types the scheduler can instantiate.
 */
public class JobFactory {
    public static final JobFactory INSTANCE = new JobFactory();

    private final Map<JobEntity.JobType, JobContainer> containers = new ConcurrentHashMap<>();

    private JobFactory() {
    }

    /**
     * Registers the container under its type; a later registration of the same type replaces it.
     */
    public void register(JobContainer container) {
        containers.put(container.type, container);
    }
}
