package com.jaltenor.cdbms;

import java.util.List;

/**
 * The outcome of a distributed command on all the nodes it was sent to, one entry per node.
 */
public class NodesDistributionResult {
    private final List<NodeDistributionResult> nodesResults;

    public NodesDistributionResult(List<NodeDistributionResult> nodesResults) {
        this.nodesResults = nodesResults;
    }

    public List<NodeDistributionResult> getNodesResults() {
        return nodesResults;
    }

    /**
     * True when every node completed the command.
     */
    public boolean didCompletedSuccessfully() {
        return nodesResults.stream().allMatch(NodeDistributionResult::isCompletedSuccessfully);
    }

    /**
     * True when some node did not complete the command.
     */
    public boolean hasErrors() {
        return !didCompletedSuccessfully();
    }

    /**
     * The exception of the first node that failed with one, or null.
     */
    public Exception getFirstException() {
        return nodesResults.stream().map(NodeDistributionResult::getException).filter(e -> e != null).findFirst().orElse(null);
    }
}
