package com.jaltenor.cdbms;

import com.jaltenor.cdbms.shared.trace.Trace;
import com.jaltenor.fabric.session.FabricSession;

import java.util.List;

/**
 * Sends a command text to the cluster's nodes (all of them, or those meeting an affinity) and
 * collects one result per node.
 */
public class NodesDistributor implements AutoCloseable {
    private final FabricSession session;
    private final NodeDistributorParams params;

    public NodesDistributor(FabricSession session, NodeDistributorParams params) {
        this.session = session;
        this.params = params;
    }

    public NodesDistributor(NodeDistributorParams params) {
        this(null, params);
    }

    public NodesDistributionResult execute(String command) {
        throw new UnsupportedOperationException("gap");
    }

    public NodesDistributionResult execute(String command, boolean throwException) {
        throw new UnsupportedOperationException("gap");
    }

    public NodesDistributionResult execute(String command, String affinity) {
        throw new UnsupportedOperationException("gap");
    }

    public NodesDistributionResult execute(String command, List<Object> params) {
        throw new UnsupportedOperationException("gap");
    }

    public NodesDistributionResult execute(String command, String affinity, List<Object> params) {
        throw new UnsupportedOperationException("gap");
    }

    public NodesDistributionResult execute(String command, List<Object> params, boolean throwException) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Runs the command on one node that meets the affinity, picked at random.
     */
    public NodeDistributionResult executeOnceOnRandomNode(String command, String affinity, Trace trace) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("gap");
    }
}
