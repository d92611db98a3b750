package com.jaltenor.cdbms.jobs.interfaces;

import com.jaltenor.cdbms.cluster.Affinity;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobsUtils;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiResult;
import com.jaltenor.fabric.common.Util;

/**
 * Starts the INTERFACE job that feeds a parser from its interface.
 */
public class InterfaceJobUtils {
    private InterfaceJobUtils() {
    }

    /**
     * Starts the interface job of the LU's parser: type INTERFACE, name "LU.interface", uid the
     * parser name, with the parser and its affinity as arguments, on the interface affinity and
     * the parser's schedule. Throws JobException (JOB_ALREADY_RUNNING) when it is already running;
     * with restart a running job is restarted instead.
     */
    public static JobsApiResult addInterfaceJob(String luName, String interfaceName, String parserName, String parserAffinity,
                                                String interfaceAffinity, String syncEvery, boolean restart) {
        String name = JobsUtils.generateJobIdentifier(luName, interfaceName);
        if (restart && JobsUtils.isJobRunning(JobEntity.JobType.INTERFACE, name, parserName)) {
            return JobsApi.restart(JobEntity.JobType.INTERFACE, name, parserName);
        }
        return JobsApi.start(JobEntity.JobType.INTERFACE, name, parserName,
                Util.map("lu_name", luName, "interface", interfaceName, "parser", parserName, "parser_affinity", Util.def(parserAffinity, "")),
                Affinity.from(interfaceAffinity), syncEvery, true, true);
    }
}
