/*
 * Serves a GET "status" web endpoint that lists the cluster's nodes. StatusServlet holds one
 * StatusMB bean and passes that bean's endpoint methods on for registration. The bean's status
 * method reads the nodes from the cluster API and turns each one into a row map.
 */
package com.jaltenor.cdbms.ws;

import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.cluster.FabricNode;
import com.jaltenor.fabric.api.BaseMB;
import com.jaltenor.fabric.api.endpoint.Endpoint;
import com.jaltenor.fabric.common.Util;

import java.util.List;
import java.util.Map;

/**
 * The web API's status endpoints: the nodes of the cluster with their status.
 */
public class StatusServlet {
    private final StatusMB bean = new StatusMB();

    public StatusServlet() {
    }

    /**
     * The endpoints to register with the API servlet.
     */
    public List<BaseMB.EndpointMethod> getEndpoints() {
        return bean.getEndpoints();
    }

    /**
     * The bean behind the status endpoints.
     */
    public static class StatusMB extends BaseMB.SimpleMb {

        @Endpoint.webService(path = "status", verb = Endpoint.MethodType.GET, produce = {Endpoint.Produce.JSON, Endpoint.Produce.XML, Endpoint.Produce.CSV},
                description = "The nodes of the cluster with their status")
        public List<Map<String, Object>> status() {
            // Nodes are read with LOCAL_QUORUM consistency. Each node becomes one row, in the
            // order the cluster API returns them.
            return FabricClusterAPI.getNodes(null, Consistency.LOCAL_QUORUM, null).stream()
                    .map(StatusMB::row)
                    .toList();
        }

        private static Map<String, Object> row(FabricNode n) {
            // Each row has six keys in this order: guid, dc, ip, status (the enum name),
            // heartbeat, and me (the value of isItMe).
            return Util.map("guid", n.getGUID(), "dc", n.getDc(), "ip", n.getEffectiveIp(), "status", n.getStatus().name(),
                    "heartbeat", n.getHeartbeatTime(), "me", n.isItMe());
        }

        @Override
        protected String[] tags() {
            // The tag under which these endpoints are grouped in the API description.
            return new String[]{"fabric"};
        }
    }
}
