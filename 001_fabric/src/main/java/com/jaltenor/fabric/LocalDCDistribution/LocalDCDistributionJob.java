package com.jaltenor.fabric.LocalDCDistribution;

import com.jaltenor.cdbms.jobs.Job;

import java.util.Map;

/**
 * The LOCAL_DC_DISTRIBUTION job, registered when DISTRIBUTE_LOCAL_DC_ONLY is on: it carries
 * distributed changes on to the nodes of the other data centres.
 */
public class LocalDCDistributionJob extends Job {
    /**
     * Session scope key: when true, the session's distributed commands create no distribution jobs.
     */
    public static final String DO_NOT_CREATE_JOBS_FOR_DISTRIBUTE_LOCAL_DC = "DO_NOT_CREATE_JOBS_FOR_DISTRIBUTE_LOCAL_DC";

    public LocalDCDistributionJob(String name, Map<String, String> args) {
        super(name);
    }

    @Override
    protected Object process(Map<String, String> args) throws Exception {
        throw new UnsupportedOperationException("gap");
    }
}
