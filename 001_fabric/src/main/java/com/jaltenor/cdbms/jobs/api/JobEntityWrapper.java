package com.jaltenor.cdbms.jobs.api;

import com.jaltenor.cdbms.jobs.JobEntity;

/**
 * A job returned by a JobsApi call, with whether the call changed it and a note about the call:
 * the job's error (the error JSON of its last failure, empty when none) unless the call gives one.
 */
public class JobEntityWrapper {
    private final JobEntity entity;
    private final boolean applied;
    private final String note;

    public JobEntityWrapper(JobEntity entity, boolean applied) {
        this(entity, applied, entity.getErrorMsg());
    }

    public JobEntityWrapper(JobEntity entity, boolean applied, String note) {
        this.entity = entity;
        this.applied = applied;
        this.note = note;
    }

    public JobEntity getEntity() {
        return entity;
    }

    /**
     * False when the call left the job as it was.
     */
    public boolean isApplied() {
        return applied;
    }

    public String getNote() {
        return note;
    }
}
