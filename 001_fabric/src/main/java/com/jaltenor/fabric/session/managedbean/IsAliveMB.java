/*
 * Health-check endpoint that needs no authentication. It asks the cluster for this node's status
 * with LOCAL_QUORUM consistency, and any failure of that lookup counts as OUT_OF_CLUSTER. Any
 * status other than ALIVE becomes a 503 naming the status. Otherwise a shared Status(true) is
 * returned, and @JacksonXmlText renders its value as the element text in XML.
 */
package com.jaltenor.fabric.session.managedbean;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;
import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.fabric.api.ApiResponse;
import com.jaltenor.fabric.api.ApiServletException;
import com.jaltenor.fabric.api.BaseMB;
import com.jaltenor.fabric.api.StatusCode;
import com.jaltenor.fabric.api.context.Context;
import com.jaltenor.fabric.api.endpoint.Endpoint;
import com.jaltenor.fabric.api.request.ApiRequest;
import com.jaltenor.fabric.authentication.AuthenticatedUser;

public class IsAliveMB extends BaseMB<Context.SimpleContext> {

    @SuppressWarnings("unused")
    @JacksonXmlRootElement(localName = "status")
    private static class Status {
        @JacksonXmlText
        boolean status;
        public Status(boolean status) {
            this.status = status;
        }

        @SuppressWarnings("unused")
        public boolean getStatus() {
            return status;
        }
    }

    /**
     * A single instance is shared by all calls, since its value never changes.
     */
    private static final Status ALIVE = new Status(true);

    @Endpoint.webService(verb={Endpoint.MethodType.GET}, requireAuthentication = false)
    @Endpoint.serializeNull(false)
    public Status isAlive() {
        FabricClusterAPI.NodeStatus status;
        try {
            // Catching every exception here means an unreachable cluster service produces a 503
            // rather than some other error.
            status = FabricClusterAPI.getMe(Consistency.LOCAL_QUORUM).getStatus();
        } catch (Exception e) {
            status = FabricClusterAPI.NodeStatus.OUT_OF_CLUSTER;
        }

        if (status != FabricClusterAPI.NodeStatus.ALIVE) {
            throw new ApiServletException(String.format("Node status: %s", status.name()),
                    StatusCode.SERVICE_UNAVAILABLE.code());
        }

        return ALIVE;
    }

    @Override
    protected String[] tags() {
        return new String[]{"fabric"};
    }

    @Override
    protected Context.SimpleContext newContext(ApiRequest request, ApiResponse response) {
        return new Context.SimpleContext(request, response);
    }

    @Override
    public boolean authorize(AuthenticatedUser user) {
        return true;
    }
}
