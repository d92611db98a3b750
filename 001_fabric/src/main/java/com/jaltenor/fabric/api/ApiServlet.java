package com.jaltenor.fabric.api;

import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * The servlet that serves the managed beans' endpoints over HTTP.
 */
public final class ApiServlet {
    private ApiServlet() {
    }

    /**
     * Starts the servlet.
     *
     * @param maxPostBytes      the largest accepted request body, in bytes
     * @param auditor           receives one audit entry per call
     * @param openApiRequireAuth whether reading the API description needs authentication
     */
    public static void start(LongSupplier maxPostBytes, Auditor auditor, boolean openApiRequireAuth) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Adds the endpoints of one bean.
     */
    public static void register(List<BaseMB.EndpointMethod> endpoints) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Receives the audit entry of a web API call.
     */
    @FunctionalInterface
    public interface Auditor {
        void audit(String method, String userName, String executionId, boolean internal, String remoteIP,
                   String protocol, String exception, Map<String, String> params);
    }
}
