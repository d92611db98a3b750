package com.jaltenor.cdbms.ws;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.WebServiceManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The web-service endpoints defined by Graphit files of the deployed web-service LU.
 */
public class GraphitEndPointManager {
    private static final GraphitEndPointManager INSTANCE = new GraphitEndPointManager();

    private GraphitEndPointManager() {
    }

    /**
     * One deployed Graphit endpoint.
     */
    public static class EndpointInfo {
        private final String category;
        private final long deployTime;
        private final String projectVersion;

        public EndpointInfo(String category, long deployTime, String projectVersion) {
            this.category = category;
            this.deployTime = deployTime;
            this.projectVersion = projectVersion;
        }

        public String getCategory() {
            return category;
        }

        /**
         * Epoch millis; Long.MAX_VALUE when unknown.
         */
        public long getDeployTime() {
            return deployTime;
        }

        public String getProjectVersion() {
            return projectVersion;
        }
    }

    public static GraphitEndPointManager instance() {
        return INSTANCE;
    }

    /**
     * The endpoints by Graphit file path; the deploy time is the version of the LU type serving it.
     */
    public Map<String, List<EndpointInfo>> getEndPointMap() {
        Map<String, List<EndpointInfo>> map = new LinkedHashMap<>();
        WebServiceManager.graphitEndpoints().forEach((file, lu) -> map.put(file,
                List.of(new EndpointInfo(lu.graphitPool().compiled(file).category(), lu.getVersion(), lu.getProjectVersion()))));
        return map;
    }

    /** Whether an endpoint is served at that invocation path. */
    public boolean isEndPoint(String name) {
        return WebServiceManager.graphitEndpoints().entrySet().stream()
                .anyMatch(e -> e.getValue().graphitPool().compiled(e.getKey()).invocationPath().equals(name));
    }

    /**
     * The LU type versions the registered endpoints still use.
     */
    public Collection<Long> luTypeVersionsInUse() {
        return WebServiceManager.graphitEndpoints().values().stream().map(LUType::getVersion).collect(Collectors.toSet());
    }
}
