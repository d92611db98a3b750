package com.jaltenor.cdbms.ws;

import com.jaltenor.fabric.api.BaseMB;

import java.util.List;

/**
 * The web API's status endpoints.
 */
public class StatusServlet {
    public StatusServlet() {
    }

    /**
     * The endpoints to register with the API servlet.
     */
    public List<BaseMB.EndpointMethod> getEndpoints() {
        throw new UnsupportedOperationException("gap");
    }
}
