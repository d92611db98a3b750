// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.graph;

import com.jaltenor.discovery.StatusRecord;
import com.jaltenor.discovery.graph.exception.ObjectNotExistsGraphException;
import com.jaltenor.discovery.graph.neo4j.model.SchemaVersion;
import com.jaltenor.discovery.schema.model.ClassNode;
import com.jaltenor.discovery.schema.model.DataPlatform;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.model.RefersTo;
import com.jaltenor.discovery.schema.model.Relation;
import com.jaltenor.discovery.schema.model.impl.ConcreteClassNode;
import com.jaltenor.discovery.schema.model.impl.ConcreteDataPlatform;
import com.jaltenor.discovery.schema.model.impl.ConcreteDataset;
import com.jaltenor.discovery.schema.model.impl.ConcreteField;
import com.jaltenor.discovery.schema.model.impl.ConcreteNode;
import com.jaltenor.discovery.schema.model.impl.ConcreteSchemaNode;
import com.jaltenor.discovery.schema.structure.EdgeType;
import com.jaltenor.discovery.schema.structure.NodeType;
import com.jaltenor.discovery.schema.structure.SchemaModel;
import com.jaltenor.discovery.schema.structure.SchemaModelRelation;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * The catalog graph database, held in memory (it stands in for the Neo4j server). Each crawl of a
 * data platform writes a new version: a copy of the latest one with that platform's nodes and
 * edges replaced. Node ids chain the types from the root, as in
 * dataPlatform:X.schema:Y.dataset:Z.class:Z.field:F; a refersTo edge hangs under its referring
 * class (...class:Z.refersTo:T). Manual overrides are kept per node and applied to every later
 * version. Null property values are not stored. The progress records of crawler runs are kept
 * here too.
 */
public final class CatalogGraph {
    public static final CatalogGraph INSTANCE = new CatalogGraph();

    private final TreeMap<Long, Version> versions = new TreeMap<>();
    private final Map<String, Map<String, Property>> overrides = new LinkedHashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> status = new ConcurrentHashMap<>();

    private CatalogGraph() {
    }

    /**
     * A node of one version.
     */
    public record Node(String id, String name, NodeType type, String parentId, Map<String, Property> properties) {
        public SchemaModel model() {
            return new SchemaModel(id, name, type.toString(), properties);
        }
    }

    /**
     * A refersTo edge of one version, from the referring class to the referred one.
     */
    public record Edge(String id, String name, String from, String to, Map<String, Property> properties) {
        public SchemaModelRelation model() {
            return new SchemaModelRelation(id, name, properties);
        }
    }

    /**
     * One version of the graph: its nodes (in write order) and edges by id.
     */
    public record Version(long number, LocalDateTime date, Map<String, Node> nodes, Map<String, Edge> edges) {
        /**
         * The node and every node under it, in write order.
         */
        public List<Node> subtree(String rootId) {
            List<Node> res = new ArrayList<>();
            nodes.values().forEach(n -> {
                if (n.id().equals(rootId) || n.id().startsWith(rootId + ".")) res.add(n);
            });
            return res;
        }

        public Node node(String id) {
            return nodes.get(id);
        }

        /**
         * The node, or ObjectNotExistsGraphException.
         */
        public Node require(String id) {
            Node n = nodes.get(id);
            if (n == null) throw new ObjectNotExistsGraphException(String.format("'%s' is not in version %s of the catalog", id, number));
            return n;
        }
    }

    /**
     * The latest version number; 0 when the graph is empty.
     */
    public synchronized long latest() {
        return versions.isEmpty() ? 0 : versions.lastKey();
    }

    /**
     * The version, or an empty one (no nodes) when it does not exist.
     */
    public synchronized Version version(long number) {
        Version v = versions.get(number);
        return v != null ? v : new Version(number, null, Map.of(), Map.of());
    }

    public synchronized List<SchemaVersion> versions() {
        return versions.values().stream().map(v -> new SchemaVersion(v.number(), v.date())).toList();
    }

    /**
     * Writes the crawled data platform as a new version and returns its number.
     */
    public synchronized long write(DataPlatform platform) {
        ConcreteDataPlatform dp = (ConcreteDataPlatform) platform;
        String dpId = NodeType.dataPlatform + ":" + dp.getName();
        Version v = next(id -> !under(id, dpId));
        long number = v.number();
        Map<ConcreteClassNode, String> classIds = new IdentityHashMap<>();
        put(v, dpId, dp, NodeType.dataPlatform, null);
        for (Relation<ConcreteSchemaNode> s : dp.getSchemas()) {
            String sId = dpId + "." + NodeType.schema + ":" + s.getNode().getId();
            put(v, sId, s.getNode(), NodeType.schema, dpId);
            for (Relation<ConcreteDataset> d : s.getNode().getDatasets()) {
                String dId = sId + "." + NodeType.dataset + ":" + d.getNode().getId();
                put(v, dId, d.getNode(), NodeType.dataset, sId);
                if (d.getNode().getDefinedBy() != null) {
                    putClass(v, dId, d.getNode().getDefinedBy().getNode(), classIds);
                }
            }
        }
        classIds.forEach((c, cId) -> {
            for (RefersTo<ClassNode> r : c.getReferences()) {
                String to = classIds.get((ConcreteClassNode) r.getNode());
                if (to == null) continue;
                String eId = cId + "." + EdgeType.refersTo + ":" + r.getNode().getName();
                for (int i = 2; v.edges().containsKey(eId); i++) {
                    eId = cId + "." + EdgeType.refersTo + ":" + r.getNode().getName() + "#" + i;
                }
                v.edges().put(eId, new Edge(eId, c.getName() + "_" + r.getNode().getName(), cId, to, props(r.getProperties(), eId)));
            }
        });
        versions.put(number, v);
        return number;
    }

    /**
     * Writes a new version that copies the latest one (with its manual overrides) and returns its
     * number; an empty graph has nothing to copy (IllegalStateException).
     */
    public synchronized long copyLatest() {
        if (versions.isEmpty()) throw new IllegalStateException("The catalog is empty: crawl a data platform first");
        Version v = next(id -> true);
        versions.put(v.number(), v);
        return v.number();
    }

    /**
     * The next version, holding the nodes and edges of the latest one whose ids are kept.
     */
    private Version next(Predicate<String> kept) {
        Version last = versions.isEmpty() ? null : versions.lastEntry().getValue();
        Version v = new Version(latest() + 1, LocalDateTime.now(), new LinkedHashMap<>(), new LinkedHashMap<>());
        if (last != null) {
            last.nodes().values().stream().filter(n -> kept.test(n.id()))
                    .forEach(n -> v.nodes().put(n.id(), new Node(n.id(), n.name(), n.type(), n.parentId(), new LinkedHashMap<>(n.properties()))));
            last.edges().values().stream().filter(e -> kept.test(e.id()))
                    .forEach(e -> v.edges().put(e.id(), new Edge(e.id(), e.name(), e.from(), e.to(), new LinkedHashMap<>(e.properties()))));
        }
        return v;
    }

    private void putClass(Version v, String parentId, ConcreteClassNode c, Map<ConcreteClassNode, String> classIds) {
        String cId = parentId + "." + NodeType._class + ":" + c.getId();
        if (classIds.containsKey(c) || v.nodes().containsKey(cId)) return;
        classIds.put(c, cId);
        put(v, cId, c, NodeType._class, parentId);
        for (Relation<ConcreteField> f : c.getFields()) {
            String fId = cId + "." + NodeType.field + ":" + f.getNode().getName();
            put(v, fId, f.getNode(), NodeType.field, cId);
            if (f.getNode().getDefinedBy() != null) {
                putClass(v, fId, f.getNode().getDefinedBy().getNode(), classIds);
            }
        }
    }

    private void put(Version v, String id, ConcreteNode n, NodeType type, String parentId) {
        v.nodes().put(id, new Node(id, n.getName(), type, parentId, props(n.propertyMap(), id)));
    }

    private Map<String, Property> props(Map<String, Property> given, String id) {
        Map<String, Property> res = new LinkedHashMap<>();
        given.forEach((k, p) -> {
            if (p != null && p.getValue() != null) res.put(k, p);
        });
        overrides.getOrDefault(id, Map.of()).forEach((name, p) -> {
            if (p.getValue() == null) res.remove(name);
            else res.put(name, p);
        });
        return res;
    }

    private static boolean under(String id, String rootId) {
        return id.equals(rootId) || id.startsWith(rootId + ".");
    }

    /**
     * Sets the properties of the node (or edge) in the latest version, and in every later version;
     * a null value removes the property.
     */
    public synchronized void override(String id, Map<String, Property> properties) {
        Version last = versions.isEmpty() ? null : versions.lastEntry().getValue();
        Node n = last == null ? null : last.node(id);
        Edge e = last == null ? null : last.edges().get(id);
        if (n == null && e == null) {
            throw new ObjectNotExistsGraphException(String.format("'%s' is not in the latest version of the catalog", id));
        }
        Map<String, Property> kept = overrides.computeIfAbsent(id, k -> new LinkedHashMap<>());
        Map<String, Property> target = n != null ? n.properties() : e.properties();
        properties.forEach((name, p) -> {
            kept.put(name, p);
            if (p.getValue() == null) target.remove(name);
            else target.put(name, p);
        });
    }

    /**
     * Deletes every version, the overrides and the progress records.
     */
    public synchronized void clean() {
        versions.clear();
        overrides.clear();
        status.clear();
    }

    /**
     * Sets the value of key in the stage's progress record of the run uuid.
     */
    public void status(String uuid, String stage, String key, Object value) {
        status.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>()).computeIfAbsent(stage, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    /**
     * Adds delta to the (Long) value of key in the stage's progress record of the run uuid.
     */
    public void addStatus(String uuid, String stage, String key, long delta) {
        status.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>()).computeIfAbsent(stage, k -> new ConcurrentHashMap<>())
                .merge(key, delta, (a, b) -> ((Long) a) + ((Long) b));
    }

    /**
     * The value of key in the stage's progress record of the run uuid, or null.
     */
    public Object status(String uuid, String stage, String key) {
        return status.getOrDefault(uuid, Map.of()).getOrDefault(stage, Map.of()).get(key);
    }

    /**
     * The progress records of the run uuid.
     */
    public List<StatusRecord> status(String uuid) {
        List<StatusRecord> res = new ArrayList<>();
        status.getOrDefault(uuid, Map.of()).forEach((stage, values) -> values.forEach((k, val) -> res.add(new StatusRecord(stage, k, val))));
        return res;
    }
}
