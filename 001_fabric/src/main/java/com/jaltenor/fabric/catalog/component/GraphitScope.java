package com.jaltenor.fabric.catalog.component;

import com.jaltenor.fabric.catalog.model.DataNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Scope to accomodate data links.
 */
class GraphitScope {

    /**
     * Schema names recorded by non-SQL components at this level.
     */
    private final Set<String> schemas = new HashSet<>();

    /**
     * Nodes added by SqlRenderer at this level.
     */
    private final Set<DataNode> nodes = new HashSet<>();

    /**
     * Nodes of this scope matched by a name lookup, whether started here or in a descendant scope.
     */
    private final Set<DataNode> usedNodes = new HashSet<>();

    /**
     * Null for a root scope; schema collection and node lookups climb through this link.
     */
    private GraphitScope parentScope;

    public GraphitScope() {
    }

    public GraphitScope(GraphitScope parentScope) {
        this.parentScope = parentScope;
    }

    public void addSchema(String schema) {
        schemas.add(schema);
    }

    public Set<String> getSchemas() {
        // Returns a new set that is the union of this scope's schemas and those of all its
        // ancestors, so changing it affects no scope.
        return getSchemas(this);
    }

    public void addNode(DataNode... node) {
        nodes.addAll(Arrays.asList(node));
    }

    public List<DataNode> nodes(String name) {
        return nodes(name, this);
    }
    public Stream<DataNode> nodes(){
        return nodes.stream();
    }

    public boolean isNotUsed(DataNode node) {
        return !usedNodes.contains(node);
    }

    private static Set<String> getSchemas(GraphitScope scope) {
        Set<String> schemaSet = new HashSet<>(scope.schemas);
        if (scope.parentScope != null) {
            schemaSet.addAll(getSchemas(scope.parentScope));
        }
        return schemaSet;
    }

    /**
     * Searches the nearest scope first and stops at the first scope with any match, so outer
     * scopes are not searched once a match is found. Matches are marked used in the scope that
     * owns them, and an empty list means no scope in the chain matched.
     */
    private static List<DataNode> nodes(String name, GraphitScope scope) {
        List<DataNode> matched = nodes(name, scope.nodes);
        if (!matched.isEmpty()) {
            scope.usedNodes.addAll(matched);
            return matched;
        }
        if (scope.parentScope == null) return Collections.emptyList();
        return nodes(name, scope.parentScope);
    }

    private static List<DataNode> nodes(String name, Set<DataNode> nodes) {
        // Comparison ignores case; a node with a null id never matches.
        return nodes.stream().filter(n -> name.equalsIgnoreCase(n.getId())).collect(Collectors.toList());
    }
}
