// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.graph.neo4j;

import com.jaltenor.discovery.graph.neo4j.repo.GraphDbRepo;
import com.jaltenor.discovery.schema.structure.SchemaModel;
import com.jaltenor.discovery.schema.structure.SchemaObject;

import java.util.List;

/**
 * Reads catalog models out of the graph, by level or under a root object. The getOnly and
 * getByRootObject reads throw ObjectNotExistsGraphException when their root is not in the version.
 */
public class SchemaModelCollectorService {
    private final GraphDbRepo repo;
    private final SchemaModelNeo4jConverter converter;

    public SchemaModelCollectorService(GraphDbRepo repo, SchemaModelNeo4jConverter converter) {
        this.repo = repo;
        this.converter = converter;
    }

    public List<SchemaModel> getOnlyDataPlatforms(long version) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The schemas of the data platform (id "dataPlatform:X").
     */
    public List<SchemaModel> getOnlySchemas(String dataPlatformId, long version) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The objects under rootId with only the given properties (all when null).
     */
    public List<SchemaModel> getByRootObject(String rootId, long version, List<String> propertiesToInclude) {
        throw new UnsupportedOperationException("gap");
    }

    public List<SchemaModel> getByRootObject(String rootId, long version) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The node or relation of the id.
     */
    public SchemaObject findById(String id, long version) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The node of the id, or null when absent.
     */
    public SchemaModel getById(String id, long version) {
        throw new UnsupportedOperationException("gap");
    }
}
