package com.jaltenor.cdbms;

import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.cluster.FabricNode;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.shared.session.FabricSessionService;
import com.jaltenor.cdbms.shared.trace.Trace;
import com.jaltenor.fabric.LocalDCDistribution.LocalDCDistributionJob;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.Session;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Sends a command text to the cluster's nodes (all of them, or those meeting an affinity) and
 * collects one result per node. A node runs the command on an internal session of its own that
 * acts for the caller's user with the scope option LOCAL set, so distributed commands take their
 * local path there. This node is reached in process; no transport to other nodes exists here, so
 * any other ALIVE node answers as unresponsive.
 */
public class NodesDistributor implements AutoCloseable {
    private static final Log log = Log.a(NodesDistributor.class);

    private final FabricSession session;
    private final NodeDistributorParams params;
    private volatile boolean closed;

    public NodesDistributor(FabricSession session, NodeDistributorParams params) {
        this.session = session;
        this.params = params;
    }

    public NodesDistributor(NodeDistributorParams params) {
        this(null, params);
    }

    public NodesDistributionResult execute(String command) {
        return execute(command, null, Collections.emptyList(), true);
    }

    public NodesDistributionResult execute(String command, boolean throwException) {
        return execute(command, null, Collections.emptyList(), throwException);
    }

    public NodesDistributionResult execute(String command, String affinity) {
        return execute(command, affinity, Collections.emptyList(), true);
    }

    public NodesDistributionResult execute(String command, List<Object> params) {
        return execute(command, null, params, true);
    }

    public NodesDistributionResult execute(String command, String affinity, List<Object> params) {
        return execute(command, affinity, params, true);
    }

    public NodesDistributionResult execute(String command, List<Object> params, boolean throwException) {
        return execute(command, null, params, throwException);
    }

    /**
     * Runs the command on every ALIVE node meeting the affinity (null or empty for all). With
     * throwException, the first node failure is thrown after every node was tried.
     */
    private NodesDistributionResult execute(String command, String affinity, List<Object> params, boolean throwException) {
        if (closed) throw new IllegalStateException("The distributor is closed");
        // With DISTRIBUTE_LOCAL_DC_ONLY, a command for all nodes runs on this data centre's nodes.
        String localDc = Util.isEmpty(affinity) && DriverProperties.getInstance().DISTRIBUTE_LOCAL_DC_ONLY
                ? FabricClusterAPI.getMe(Consistency.LOCAL_QUORUM).getDc() : null;
        List<NodeDistributionResult> results = new ArrayList<>();
        for (FabricNode node : FabricClusterAPI.getNodes(localDc != null ? localDc : Util.isEmpty(affinity) ? null : affinity, Consistency.LOCAL_QUORUM, FabricClusterAPI.NodeStatus.ALIVE)) {
            results.add(runOn(node, command, params));
        }
        NodesDistributionResult result = new NodesDistributionResult(results);
        if (throwException && result.hasErrors()) {
            Exception e = result.getFirstException();
            throw e instanceof RuntimeException re ? re : new RuntimeException("The command failed on a node: " + command, e);
        }
        if (localDc != null && !result.hasErrors()) {
            startOtherDcJobs(command, params, localDc);
        }
        return result;
    }

    /**
     * One LOCAL_DC_DISTRIBUTION job per other data centre of the node table, which runs the command
     * with its parameters there; none without a session, or when the session is such a job's own.
     */
    private void startOtherDcJobs(String command, List<Object> params, String localDc) {
        if (session == null || session.scope().bool(LocalDCDistributionJob.DO_NOT_CREATE_JOBS_FOR_DISTRIBUTE_LOCAL_DC)) {
            return;
        }
        FabricClusterAPI.getNodes(null, Consistency.LOCAL_QUORUM, null).stream().map(FabricNode::getDc)
                .filter(dc -> !dc.equalsIgnoreCase(localDc)).distinct().forEach(dc -> {
                    Map<String, String> args = Util.map("command", command, "dc", dc, "params", Json.get().toJson(params));
                    args.put("user", session.getUser() == null ? null : session.getUser().name());
                    args.put("session_scope", session.serialize(Session.SerializeProperties.SCOPE));
                    JobsApi.start(JobEntity.JobType.LOCAL_DC_DISTRIBUTION, dc, null, args, null, null, false);
                });
    }

    /**
     * Runs the command on one node that meets the affinity, picked at random.
     */
    public NodeDistributionResult executeOnceOnRandomNode(String command, String affinity, Trace trace) {
        if (closed) throw new IllegalStateException("The distributor is closed");
        List<FabricNode> nodes = FabricClusterAPI.getNodes(Util.isEmpty(affinity) ? null : affinity, Consistency.LOCAL_QUORUM, FabricClusterAPI.NodeStatus.ALIVE);
        if (nodes.isEmpty()) {
            throw new IllegalStateException("No ALIVE node meets the affinity '" + affinity + "'");
        }
        NodeDistributionResult result = runOn(nodes.get(ThreadLocalRandom.current().nextInt(nodes.size())), command, Collections.emptyList());
        if (!result.isCompletedSuccessfully()) {
            Exception e = result.getException();
            throw e instanceof RuntimeException re ? re : new RuntimeException("The command failed on node " + result.getNode().getGUID(), e);
        }
        return result;
    }

    private NodeDistributionResult runOn(FabricNode node, String command, List<Object> params) {
        if (!node.isItMe()) {
            return new NodeDistributionResult(node, false, false,
                    new IllegalStateException("Node " + node.getGUID() + " cannot be reached from this node"), null);
        }
        try {
            return new NodeDistributionResult(node, true, true, null, runLocally(command, params));
        } catch (Exception e) {
            log.warn("Distributed command failed on this node: {}: {}", command, e.getMessage());
            return new NodeDistributionResult(node, true, false, e, null);
        }
    }

    /**
     * An internal session acting for the caller, carrying the caller's scope, with every
     * permission (the coordinator checked them) and LOCAL set.
     */
    private NodeDistributionResultMessage runLocally(String command, List<Object> params) throws Exception {
        String user = session == null || session.getUser() == null ? null : session.getUser().name();
        try (Session local = FabricSessionService.connectInternal(user)) {
            if (session != null) {
                for (Map.Entry<String, Object> e : session.scope().current().entrySet()) {
                    if (e.getValue() instanceof String || e.getValue() instanceof Boolean || e.getValue() instanceof Number) {
                        local.scope().put(e.getKey(), e.getValue());
                    }
                }
            }
            local.scope().put(Options.ADDITIONAL_PERMISSIONS.name(), "ALL");
            local.scope().put(Options.LOCAL.name(), true);
            try (PreparedStatement ps = local.prepareStatement(command)) {
                for (int i = 0; params != null && i < params.size(); i++) {
                    ps.setObject(i + 1, params.get(i));
                }
                if (!ps.execute()) {
                    return new NodeDistributionResultMessage(ps.getUpdateCount(), null);
                }
                List<Object[]> rows = new ArrayList<>();
                try (ResultSet rs = ps.getResultSet()) {
                    int n = rs.getMetaData().getColumnCount();
                    while (rs.next()) {
                        Object[] row = new Object[n];
                        for (int c = 0; c < n; c++) row[c] = rs.getObject(c + 1);
                        rows.add(row);
                    }
                }
                return new NodeDistributionResultMessage(-1, rows);
            }
        }
    }

    /**
     * Nothing stays open between calls; a closed distributor refuses further commands.
     */
    @Override
    public void close() {
        closed = true;
    }
}
