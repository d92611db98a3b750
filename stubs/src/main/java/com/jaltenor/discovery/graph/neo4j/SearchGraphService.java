// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.graph.neo4j;

import com.jaltenor.discovery.graph.CatalogGraph;
import com.jaltenor.discovery.graph.neo4j.repo.GraphDbRepo;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.model.impl.PropertyImpl;
import com.jaltenor.discovery.schema.structure.EdgeType;
import com.jaltenor.discovery.schema.structure.SchemaModel;
import com.jaltenor.discovery.schema.structure.SchemaModelRelation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Full-text and property search over the nodes and edges of one graph version. An object matches
 * the input when one of the input texts is empty or is found (ignoring case) in its name or one of
 * its property values; it matches the property filters when it has each named property with that
 * value (compared as text, ignoring case) and a score of at least the given one. Node types are
 * the {@link com.jaltenor.discovery.schema.structure.NodeType} texts ("class" for _class), or ALL.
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
        return search(input, version, score, nodeTypes, advanced, relationTypes, relationProps, -1, -1);
    }

    /**
     * As the 7-argument search, returning a page of the found nodes and edges (-1: no limit / no
     * skip).
     */
    public List<Object> search(List<String> input, int version, double score, List<String> nodeTypes, Map<String, Object> advanced,
                               List<String> relationTypes, Map<String, Object> relationProps, int limit, int skip) {
        List<Object> found = new ArrayList<>(findAllNodes(input, version, score, nodeTypes, advanced, -1));
        found.addAll(findAllRelations(input, version, score, relationTypes, relationProps, -1));
        return page(found, limit, skip);
    }

    /**
     * The edges of the given types matching the properties (-1: no limit).
     */
    public List<SchemaModelRelation> findAllRelations(List<String> input, int version, double score, List<String> relationTypes,
                                                      Map<String, Object> relationProps, int limit) {
        List<SchemaModelRelation> res = new ArrayList<>();
        if (relationTypes == null || relationTypes.stream().noneMatch(t -> EdgeType.refersTo.name().equalsIgnoreCase(t))) return res;
        CatalogGraph.INSTANCE.version(version).edges().values().stream()
                .filter(e -> matches(e.name(), e.properties(), input, score, relationProps))
                .forEach(e -> res.add(e.model()));
        return page(res, limit, -1);
    }

    /**
     * The nodes of the given types matching the properties (-1: no limit), as a mutable list.
     */
    public List<SchemaModel> findAllNodes(List<String> input, int version, double score, List<String> nodeTypes,
                                          Map<String, Object> props, int limit) {
        List<SchemaModel> res = new ArrayList<>();
        if (nodeTypes == null) return res;
        boolean all = nodeTypes.stream().anyMatch("ALL"::equalsIgnoreCase);
        CatalogGraph.INSTANCE.version(version).nodes().values().stream()
                .filter(n -> all || nodeTypes.stream().anyMatch(t -> n.type().toString().equalsIgnoreCase(t)))
                .filter(n -> matches(n.name(), n.properties(), input, score, props))
                .forEach(n -> res.add(n.model()));
        return page(res, limit, -1);
    }

    private static boolean matches(String name, Map<String, Property> properties, List<String> input, double score, Map<String, Object> filters) {
        if (filters != null) {
            for (Map.Entry<String, Object> f : filters.entrySet()) {
                Property p = properties.get(f.getKey());
                if (p == null || !String.valueOf(p.getValue()).equalsIgnoreCase(String.valueOf(f.getValue()))) return false;
                if (p instanceof PropertyImpl pi && pi.getScore() < score) return false;
            }
        }
        if (input == null || input.isEmpty()) return true;
        for (String in : input) {
            String text = in == null ? "" : in.toLowerCase(Locale.ROOT);
            if (text.isEmpty() || name != null && name.toLowerCase(Locale.ROOT).contains(text)) return true;
            for (Property p : properties.values()) {
                if (String.valueOf(p.getValue()).toLowerCase(Locale.ROOT).contains(text)) return true;
            }
        }
        return false;
    }

    private static <T> List<T> page(List<T> list, int limit, int skip) {
        int from = Math.min(Math.max(skip, 0), list.size());
        int to = limit < 0 ? list.size() : Math.min(list.size(), from + limit);
        return new ArrayList<>(list.subList(from, to));
    }
}
