package com.jaltenor.cdbms.ws;

import java.util.Collection;
import java.util.List;
import java.util.Map;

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
     * The endpoints by Graphit file path.
     */
    public Map<String, List<EndpointInfo>> getEndPointMap() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isEndPoint(String name) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The LU type versions the registered endpoints still use.
     */
    public Collection<Long> luTypeVersionsInUse() {
        throw new UnsupportedOperationException("gap");
    }
}
