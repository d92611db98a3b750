package com.jaltenor.cdbms.jobs.interfaces;

import com.jaltenor.cdbms.jobs.api.JobsApiResult;

/**
 * Starts the INTERFACE job that feeds a parser from its interface.
 */
public class InterfaceJobUtils {
    private InterfaceJobUtils() {
    }

    /**
     * Starts the interface job of the LU's parser; throws JobException (JOB_ALREADY_RUNNING) when it
     * is already running.
     */
    public static JobsApiResult addInterfaceJob(String luName, String interfaceName, String parserName, String parserAffinity,
                                                String interfaceAffinity, String syncEvery, boolean restart) {
        throw new UnsupportedOperationException("gap");
    }
}
