package com.jaltenor.fabric.LocalDCDistribution;

import com.jaltenor.cdbms.NodesDistributionResult;
import com.jaltenor.cdbms.NodesDistributor;
import com.jaltenor.cdbms.jobs.Job;
import com.jaltenor.cdbms.jobs.JobExecutor;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Session;

import java.util.List;
import java.util.Map;

/**
 * The LOCAL_DC_DISTRIBUTION job, registered when DISTRIBUTE_LOCAL_DC_ONLY is on: it carries
 * distributed changes on to the nodes of the other data centres. Its arguments: {@code command}
 * (the command text a local-DC distribution ran), {@code dc} (the data centre to run it in) and
 * optionally {@code params} (the command's parameters, a JSON list; none without it), {@code user}
 * and {@code session_scope} (the serialized session scope it ran with). It
 * runs the command on every ALIVE node of that DC, in a session that creates no further jobs;
 * a node failing fails the run, which the scheduler retries up to its maximum.
 */
public class LocalDCDistributionJob extends Job {
    private static final Log log = Log.a(LocalDCDistributionJob.class);

    /**
     * Session scope key: when true, the session's distributed commands create no distribution jobs.
     */
    public static final String DO_NOT_CREATE_JOBS_FOR_DISTRIBUTE_LOCAL_DC = "DO_NOT_CREATE_JOBS_FOR_DISTRIBUTE_LOCAL_DC";

    public LocalDCDistributionJob(String name, Map<String, String> args) {
        super(name);
    }

    @Override
    protected Object process(Map<String, String> args) throws Exception {
        String command = args.get("command");
        String dc = args.get("dc");
        if (Util.isEmpty(command) || Util.isEmpty(dc)) {
            throw new IllegalArgumentException("A local-DC distribution job needs the arguments command and dc");
        }
        try (Session session = createSession(args.get("session_scope"), args.get("user"))) {
            ((FabricSession) session).doNotCreateJobsForDistributeLocalDc();
            NodesDistributionResult result = null;
            try (NodesDistributor distributor = new NodesDistributor((FabricSession) session, null)) {
                String params = args.get("params");
                result = distributor.execute(command, dc, params == null ? List.of() : Json.get().<List<Object>>fromJson(params));
            } catch (RuntimeException e) {
                JobExecutor.failJob(e, JobExecutor.FailAnd.retryUntilMax);
            }
            if (result.getNodesResults().isEmpty()) {
                JobExecutor.failJob(new IllegalStateException("No ALIVE node in the data centre " + dc), JobExecutor.FailAnd.retryUntilMax);
            }
            log.info("Distributed '{}' to {} node(s) of {}", command, result.getNodesResults().size(), dc);
            return result.getNodesResults().size() + " node(s) of " + dc;
        }
    }
}
