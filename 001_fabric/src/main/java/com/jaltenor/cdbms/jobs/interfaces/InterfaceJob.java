package com.jaltenor.cdbms.jobs.interfaces;

import com.jaltenor.cdbms.cluster.Affinity;
import com.jaltenor.cdbms.exceptions.JobException;
import com.jaltenor.cdbms.interfaces.GenericInterface;
import com.jaltenor.cdbms.jobs.Job;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobExecutor;
import com.jaltenor.cdbms.jobs.JobsUtils;
import com.jaltenor.cdbms.jobs.api.JobEntityWrapper;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.fabric.common.Util;

import java.util.Map;

/**
 * The INTERFACE job that InterfaceJobUtils starts in front of a parser whose interface runs as a
 * job of its own (an executable generic interface). Each run, on the interface's affinity and the
 * parser's schedule, hands the interface to its parser: a run of the PARSER job "LU.parser" (uid
 * DEFAULT_UID, as START_PARSER gives it) on the parser's affinity, with the argument "interface";
 * a parser still running from the last run is left to end. An interface that is not an executable
 * generic interface of the active environment fails the job.
 */
public class InterfaceJob extends Job {

    public InterfaceJob(String name, Map<String, String> args) {
        super(name);
    }

    @Override
    protected Object process(Map<String, String> args) throws Exception {
        String iface = args.get("interface");
        if (!(InterfacesManager.getInstance().getInterface(iface) instanceof GenericInterface generic && generic.isExecutableJob())) {
            JobExecutor.failJob(new JobException(String.format("Interface %s of job %s is not an executable interface of the active environment", iface, name)),
                    JobExecutor.FailAnd.noRetry);
        }
        String parser = JobsUtils.generateJobIdentifier(args.get("lu_name"), args.get("parser"));
        JobEntityWrapper run = JobsApi.start(JobEntity.JobType.PARSER, parser, "DEFAULT_UID", Util.map("interface", iface),
                Affinity.from(args.get("parser_affinity")), null, false).jobs().get(0);
        return String.format("%s %s", parser, run.isApplied() ? "started" : "already running");
    }
}
