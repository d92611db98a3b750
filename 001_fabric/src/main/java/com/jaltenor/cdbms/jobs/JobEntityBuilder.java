package com.jaltenor.cdbms.jobs;

import com.jaltenor.internalDb.daoInterface.InternalDbResult;

/**
 * Builds a JobEntity from a row of the jobs table.
 */
public class JobEntityBuilder {
    private JobEntityBuilder() {
    }

    public static JobEntity createEntity(InternalDbResult.InternalDbRow row) {
        throw new UnsupportedOperationException("gap");
    }
}
