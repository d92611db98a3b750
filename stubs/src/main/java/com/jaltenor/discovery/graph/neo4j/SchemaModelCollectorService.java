// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.graph.neo4j;

import com.jaltenor.discovery.graph.CatalogGraph;
import com.jaltenor.discovery.graph.neo4j.repo.GraphDbRepo;
import com.jaltenor.discovery.schema.structure.NodeType;
import com.jaltenor.discovery.schema.structure.SchemaModel;
import com.jaltenor.discovery.schema.structure.SchemaObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Reads catalog models out of the graph, by level or under a root object. The getOnly and
 * getByRootObject reads throw ObjectNotExistsGraphException when their root is not in the version;
 * a version that does not exist holds nothing. Each read returns new models, which the caller may
 * change.
 */
public class SchemaModelCollectorService {
    private final GraphDbRepo repo;
    private final SchemaModelNeo4jConverter converter;

    public SchemaModelCollectorService(GraphDbRepo repo, SchemaModelNeo4jConverter converter) {
        this.repo = repo;
        this.converter = converter;
    }

    public List<SchemaModel> getOnlyDataPlatforms(long version) {
        return children(CatalogGraph.INSTANCE.version(version), null, NodeType.dataPlatform);
    }

    /**
     * The schemas of the data platform (id "dataPlatform:X").
     */
    public List<SchemaModel> getOnlySchemas(String dataPlatformId, long version) {
        CatalogGraph.Version v = CatalogGraph.INSTANCE.version(version);
        v.require(dataPlatformId);
        return children(v, dataPlatformId, NodeType.schema);
    }

    /**
     * The root object and every object under it, in crawl order, with only the given properties
     * (all when null).
     */
    public List<SchemaModel> getByRootObject(String rootId, long version, List<String> propertiesToInclude) {
        CatalogGraph.Version v = CatalogGraph.INSTANCE.version(version);
        v.require(rootId);
        List<SchemaModel> res = new ArrayList<>();
        v.subtree(rootId).forEach(n -> {
            SchemaModel m = n.model();
            if (propertiesToInclude != null) m.getProperties().keySet().retainAll(propertiesToInclude);
            res.add(m);
        });
        return res;
    }

    public List<SchemaModel> getByRootObject(String rootId, long version) {
        return getByRootObject(rootId, version, null);
    }

    /**
     * The node or relation of the id.
     */
    public SchemaObject findById(String id, long version) {
        CatalogGraph.Version v = CatalogGraph.INSTANCE.version(version);
        CatalogGraph.Edge e = v.edges().get(id);
        return e != null ? e.model() : v.require(id).model();
    }

    /**
     * The node of the id, or null when absent.
     */
    public SchemaModel getById(String id, long version) {
        CatalogGraph.Node n = CatalogGraph.INSTANCE.version(version).node(id);
        return n == null ? null : n.model();
    }

    private static List<SchemaModel> children(CatalogGraph.Version v, String parentId, NodeType type) {
        List<SchemaModel> res = new ArrayList<>();
        v.nodes().values().stream().filter(n -> n.type() == type && Objects.equals(n.parentId(), parentId))
                .forEach(n -> res.add(n.model()));
        return res;
    }
}
