package com.jaltenor.cdbms.cluster;

import java.util.List;

/**
 * Entry point to the cluster's node table: this node and the nodes that match an affinity and a
 * status.
 */
public class FabricClusterAPI {

    private FabricClusterAPI() {
    }

    /**
     * The status of a node in the cluster's node table.
     */
    public enum NodeStatus {
        ALIVE,
        DEAD,
        OUT_OF_CLUSTER
    }

    /**
     * This node, as recorded in the node table.
     */
    public static FabricNode getMe(Consistency consistency) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The nodes that meet the affinity (null for all) and have the status (null for any).
     */
    public static List<FabricNode> getNodes(String affinity, Consistency consistency, NodeStatus status) {
        throw new UnsupportedOperationException("gap");
    }
}
