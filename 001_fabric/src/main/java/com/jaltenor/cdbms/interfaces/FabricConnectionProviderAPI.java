package com.jaltenor.cdbms.interfaces;

import com.jaltenor.fabric.session.Session;

import java.sql.Connection;
import java.util.List;

/**
 * Gives connections to Fabric nodes that meet an affinity, for work that must run on such a node.
 */
public interface FabricConnectionProviderAPI {

    /** The provider installed on this node. */
    static FabricConnectionProviderAPI provider() {
        throw new UnsupportedOperationException("gap");
    }

    /** Up to count connections to nodes that meet the affinity, opened as the session's user. */
    List<Connection> getFabricConnections(String affinity, Session session, int count) throws Exception;
}
