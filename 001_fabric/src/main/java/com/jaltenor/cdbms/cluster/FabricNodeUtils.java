package com.jaltenor.cdbms.cluster;

/**
 * Small questions about the cluster as a whole.
 */
public class FabricNodeUtils {

    private FabricNodeUtils() {
    }

    /**
     * True when the node table holds more than one node, whatever their status.
     */
    public static boolean isMultiNodesCluster() {
        return FabricClusterAPI.getNodes(null, Consistency.LOCAL_QUORUM, null).size() > 1;
    }
}
