package com.jaltenor.cdbms;

import com.jaltenor.cdbms.cluster.FabricNode;

/**
 * The outcome of a distributed command on one node: whether the node answered, whether the
 * command completed, the failure if any, and the node's result.
 */
public class NodeDistributionResult {
    private final FabricNode node;
    private final boolean nodeResponsive;
    private final boolean completedSuccessfully;
    private final Exception exception;
    private final NodeDistributionResultMessage resultMessage;

    public NodeDistributionResult(FabricNode node, boolean nodeResponsive, boolean completedSuccessfully,
                                  Exception exception, NodeDistributionResultMessage resultMessage) {
        this.node = node;
        this.nodeResponsive = nodeResponsive;
        this.completedSuccessfully = completedSuccessfully;
        this.exception = exception;
        this.resultMessage = resultMessage;
    }

    public FabricNode getNode() {
        return node;
    }

    public boolean isNodeResponsive() {
        return nodeResponsive;
    }

    public boolean isCompletedSuccessfully() {
        return completedSuccessfully;
    }

    /**
     * The failure on this node, or null when it completed.
     */
    public Exception getException() {
        return exception;
    }

    public NodeDistributionResultMessage getResultMessage() {
        return resultMessage;
    }
}
