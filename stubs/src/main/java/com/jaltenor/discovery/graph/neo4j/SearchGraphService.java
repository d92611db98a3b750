// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.graph.neo4j;

import com.jaltenor.discovery.graph.neo4j.repo.GraphDbRepo;
import com.jaltenor.discovery.schema.structure.SchemaModel;
import com.jaltenor.discovery.schema.structure.SchemaModelRelation;

import java.util.List;
import java.util.Map;

/**
 * Full-text and property search over the nodes and edges of one graph version.
 */
public class SearchGraphService {
    private final GraphDbRepo repo;

    public SearchGraphService(GraphDbRepo repo) {
        this.repo = repo;
    }

    /**
     * Searches nodes of nodeTypes matching input and the advanced property filters, and edges of
     * relationTypes matching relationProps, with at least the given score.
     */
    public Object search(List<String> input, int version, double score, List<String> nodeTypes, Map<String, Object> advanced,
                         List<String> relationTypes, Map<String, Object> relationProps) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * As the 7-argument search, returning a page of the found nodes and edges (-1: no limit / no
     * skip).
     */
    public List<Object> search(List<String> input, int version, double score, List<String> nodeTypes, Map<String, Object> advanced,
                               List<String> relationTypes, Map<String, Object> relationProps, int limit, int skip) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The edges of the given types matching the properties (-1: no limit).
     */
    public List<SchemaModelRelation> findAllRelations(List<String> input, int version, double score, List<String> relationTypes,
                                                      Map<String, Object> relationProps, int limit) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The nodes of the given types matching the properties (-1: no limit), as a mutable list.
     */
    public List<SchemaModel> findAllNodes(List<String> input, int version, double score, List<String> nodeTypes,
                                          Map<String, Object> props, int limit) {
        throw new UnsupportedOperationException("gap");
    }
}
