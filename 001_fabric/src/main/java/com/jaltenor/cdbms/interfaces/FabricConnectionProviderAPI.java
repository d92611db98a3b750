package com.jaltenor.cdbms.interfaces;

import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.cluster.FabricNode;
import com.jaltenor.cdbms.shared.session.FabricSessionService;
import com.jaltenor.fabric.session.Session;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Gives connections to Fabric nodes that meet an affinity, for work that must run on such a node.
 */
public interface FabricConnectionProviderAPI {

    /**
     * The provider installed on this node. The cluster is this one node: when it is ALIVE and meets
     * the affinity, the connection is a new session of the same user on it, else there is none.
     */
    static FabricConnectionProviderAPI provider() {
        return (affinity, session, count) -> {
            List<Connection> connections = new ArrayList<>();
            String me = FabricClusterAPI.getMe(Consistency.LOCAL_QUORUM).getGUID();
            boolean meets = FabricClusterAPI.getNodes(affinity, Consistency.LOCAL_QUORUM, FabricClusterAPI.NodeStatus.ALIVE).stream()
                    .map(FabricNode::getGUID).anyMatch(me::equals);
            if (meets && count > 0) {
                connections.add(FabricSessionService.clone(session));
            }
            return connections;
        };
    }

    /** Up to count connections to nodes that meet the affinity, opened as the session's user. */
    List<Connection> getFabricConnections(String affinity, Session session, int count) throws Exception;
}
