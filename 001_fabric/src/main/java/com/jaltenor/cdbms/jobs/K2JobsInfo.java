package com.jaltenor.cdbms.jobs;

import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.util.stream.Stream;

/**
 * Read access to the jobs table of the system DB.
 */
public interface K2JobsInfo {
    /**
     * Every stored job row; the stream must be closed.
     */
    Stream<InternalDbResult.InternalDbRow> getAllJobs();
}
