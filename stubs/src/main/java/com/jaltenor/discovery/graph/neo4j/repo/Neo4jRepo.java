// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.graph.neo4j.repo;

import com.jaltenor.discovery.StatusRecord;
import com.jaltenor.discovery.graph.CatalogGraph;
import com.jaltenor.discovery.graph.neo4j.model.SchemaVersion;
import com.jaltenor.discovery.schema.model.DataPlatform;
import com.jaltenor.discovery.schema.model.impl.ConcreteDataPlatform;
import com.jaltenor.discovery.schema.structure.NodeType;
import org.neo4j.driver.Record;
import org.neo4j.driver.Value;
import org.neo4j.driver.Values;
import org.neo4j.driver.internal.InternalRecord;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The graph database access. The stand-in reads and writes the in-memory {@link CatalogGraph}
 * (no Neo4j server is used), so it never fails to connect.
 */
public class Neo4jRepo implements GraphDbRepo {
    private static final double DAMPING = 0.85;
    private static final int ITERATIONS = 30;

    private final CatalogGraph graph = CatalogGraph.INSTANCE;

    /**
     * Connects with initialize set.
     */
    public Neo4jRepo() throws UnknownHostException {
        this(true);
    }

    /**
     * Connects to the graph; initialize would prepare a new database for the catalog, which the
     * in-memory graph does not need.
     */
    public Neo4jRepo(boolean initialize) throws UnknownHostException {
    }

    @Override
    public long getVersion() {
        return graph.latest();
    }

    @Override
    public List<SchemaVersion> getVersions() {
        return graph.versions();
    }

    @Override
    public List<DataPlatform> getAllDataPlatforms(long version) {
        return graph.version(version).nodes().values().stream().filter(n -> n.type() == NodeType.dataPlatform)
                .map(n -> (DataPlatform) new ConcreteDataPlatform(n.id(), 1.0, "Crawler", "", "", n.name(), n.properties())).toList();
    }

    /**
     * The elementary cycles of refersTo edges among the datasets of the schema, each as the
     * dataset ids in reference order, starting from its least id.
     */
    @Override
    public Object findCycles(String dataPlatformId, String schemaId, int version) {
        CatalogGraph.Version v = graph.version(version);
        v.require(schemaId);
        Map<String, Set<String>> refs = references(v, schemaId);
        Set<List<String>> cycles = new LinkedHashSet<>();
        for (String start : refs.keySet()) {
            walk(start, start, new ArrayList<>(List.of(start)), refs, cycles);
        }
        return new ArrayList<>(cycles);
    }

    private static void walk(String start, String at, List<String> path, Map<String, Set<String>> refs, Set<List<String>> cycles) {
        for (String next : refs.getOrDefault(at, Set.of())) {
            if (next.equals(start)) {
                cycles.add(path);
            } else if (next.compareTo(start) > 0 && !path.contains(next)) {
                List<String> longer = new ArrayList<>(path);
                longer.add(next);
                walk(start, next, longer, refs, cycles);
            }
        }
    }

    /**
     * PageRank over the refersTo edges among the datasets of the schema: a referred dataset
     * (a root table) ranks high. Records with "name" (the dataset id) and "score".
     */
    @Override
    public List<Record> getPageRank(String dataPlatformId, String schemaId, long version) {
        CatalogGraph.Version v = graph.version(version);
        v.require(schemaId);
        Map<String, Set<String>> refs = references(v, schemaId);
        int n = refs.size();
        Map<String, Double> rank = new HashMap<>();
        refs.keySet().forEach(k -> rank.put(k, 1.0 / n));
        for (int i = 0; i < ITERATIONS; i++) {
            Map<String, Double> next = new HashMap<>();
            refs.keySet().forEach(k -> next.put(k, (1 - DAMPING) / n));
            double dangling = 0;
            for (Map.Entry<String, Set<String>> e : refs.entrySet()) {
                double r = rank.get(e.getKey());
                if (e.getValue().isEmpty()) {
                    dangling += r;
                } else {
                    e.getValue().forEach(t -> next.merge(t, DAMPING * r / e.getValue().size(), Double::sum));
                }
            }
            double share = DAMPING * dangling / n;
            next.replaceAll((k, r) -> r + share);
            rank.clear();
            rank.putAll(next);
        }
        List<Record> res = new ArrayList<>();
        rank.forEach((k, r) -> res.add(new InternalRecord(List.of("name", "score"), List.<Value>of(Values.value(k), Values.value(r)))));
        return res;
    }

    /**
     * The datasets of the schema, each with the datasets its class refers to.
     */
    private static Map<String, Set<String>> references(CatalogGraph.Version v, String schemaId) {
        Map<String, Set<String>> refs = new TreeMap<>();
        Map<String, String> datasetOfClass = new HashMap<>();
        v.subtree(schemaId).forEach(node -> {
            if (node.type() == NodeType.dataset) refs.put(node.id(), new LinkedHashSet<>());
            if (node.type() == NodeType._class && v.node(node.parentId()).type() == NodeType.dataset) datasetOfClass.put(node.id(), node.parentId());
        });
        v.edges().values().forEach(e -> {
            String from = datasetOfClass.get(e.from());
            String to = datasetOfClass.get(e.to());
            if (from != null && to != null) refs.get(from).add(to);
        });
        return refs;
    }

    @Override
    public void cleanDatabase() {
        graph.clean();
    }

    @Override
    public List<StatusRecord> readDiscoveryStatus(String jobUid) {
        return graph.status(jobUid);
    }

    @Override
    public void close() {
    }
}
