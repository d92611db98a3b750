/*
 * Holds the inputs for one batch unit, plus the id of the local cluster node.
 */
package com.jaltenor.fabric.session.batchProcess;

import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;

public record LocalBatchProcessUnitState(String entityId, String batchProcessId, String batchProcessExecutionId,
                                         String sessionScope, String fabricCommand, boolean resume) {
    /**
     * Computed once when the class loads, so every instance returns the same id.
     */
    private final static String nodeId = FabricClusterAPI.getMe(Consistency.LOCAL_QUORUM).getGUID();

    public String getNodeId() {
        return nodeId;
    }
}
