package com.jaltenor.cdbms.jobs;

import java.util.Map;
import java.util.function.BiFunction;

/**
 * Registration of a job type: the type and how to create the job from its name and arguments.
 */
public class JobContainer {
    final JobEntity.JobType type;
    final BiFunction<String, Map<String, String>, ? extends Job> factory;

    public JobContainer(JobEntity.JobType type, BiFunction<String, Map<String, String>, ? extends Job> factory) {
        this.type = type;
        this.factory = factory;
    }
}
