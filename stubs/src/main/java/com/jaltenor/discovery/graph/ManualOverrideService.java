// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.graph;

import com.jaltenor.discovery.graph.neo4j.repo.GraphDbRepo;

/**
 * Saves manual changes (overrides of crawled properties) into the catalog graph.
 */
public class ManualOverrideService {
    private final GraphDbRepo repo;

    public ManualOverrideService(GraphDbRepo repo) {
        this.repo = repo;
    }

    /**
     * Saves the changes given as a JSON array and returns the uuid of the override run.
     */
    public String saveManualChanges(String json) {
        throw new UnsupportedOperationException("gap");
    }
}
