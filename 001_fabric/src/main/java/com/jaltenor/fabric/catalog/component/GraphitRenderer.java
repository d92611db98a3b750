/*
 * Walks a deserialized Graphit pojo tree and writes catalog nodes through the dictionary updater.
 * A named pojo becomes an ApiFieldNode under its parent, while an unnamed one reuses the Graphit
 * node. Each level gets its own scope chained to its parent's scope. A pojo's code is parsed and
 * rendered into that scope before its children are visited, so children can resolve against their
 * ancestors' schemas and nodes. Afterwards, scope nodes that no name lookup claimed, and nodes
 * named by the pojo's code, get USE links from this level's node.
 */
package com.jaltenor.fabric.catalog.component;

import com.jaltenor.discovery.schema.model.impl.ConcreteNode;
import com.jaltenor.fabric.catalog.GraphitNode;
import com.jaltenor.fabric.catalog.LinkTypes;
import com.jaltenor.fabric.catalog.NodeTypes;
import com.jaltenor.fabric.catalog.ProjectDictionary;
import com.jaltenor.fabric.catalog.Util;
import com.jaltenor.fabric.catalog.model.DataNode;
import com.jaltenor.fabric.common.Json;

import java.util.Collections;

public class GraphitRenderer {

    private final ProjectDictionary project;

    private final GraphitNode graphitNode;

    private final Util.NodeDictionaryUpdater dictionaryUpdater;

    public GraphitRenderer(ProjectDictionary project, GraphitNode graphitNode, Util.NodeDictionaryUpdater dictionaryUpdater) {
        this.project = project;
        this.graphitNode = graphitNode;
        this.dictionaryUpdater = dictionaryUpdater;
    }

    public void render(GraphitPojo pojo) {
        // A null root pojo is skipped; null children are filtered the same way further down.
        if (isNotEmpty(pojo)) extractNodes(pojo, graphitNode, new GraphitScope());
    }

    private boolean isNotEmpty(GraphitPojo pojo) {
        return pojo != null;
    }

    private void extractNodes(GraphitPojo pojo, ConcreteNode pNode, GraphitScope pScope) {
        DataNode node;
        if (com.jaltenor.fabric.common.Util.isEmpty(pojo.name)) {
            // an unnamed pojo is represented by the graphit node itself
            node = graphitNode;
        } else {
            node = new ApiFieldNode(pojo, pNode);
            dictionaryUpdater.write(node);
        }

        // The scope is created before parsing, so schemas and nodes from this pojo's code become
        // visible to every child.
        GraphitScope scope = new GraphitScope(pScope);
        new GraphitFileParser().parse(pojo)
                .ifPresent(q -> q.build(new GraphitFieldRenderer(project, node, scope)));

        if (!com.jaltenor.fabric.common.Util.isEmpty(pojo.children)) {
            // Children run before the unused check below, so names they look up in this scope are
            // already marked as used.
            pojo.children.stream().filter(this::isNotEmpty).forEach(gp -> extractNodes(gp, node, scope));

        }
        // Each node created at this level that no lookup matched gets a new API_FIELD data node,
        // built from this level's node, with empty properties and one USE link that carries the
        // target's properties.
        scope.nodes().filter(scope::isNotUsed).forEach(n -> dictionaryUpdater.write(
                new DataNode(node, NodeTypes.API_FIELD, com.jaltenor.fabric.common.Util.map(), Collections.singleton(Util.link(LinkTypes.USE, n, n.propertyMap())))));
        if (!com.jaltenor.fabric.common.Util.isEmpty(pojo.code)) {
            // The code trimmed of spaces is looked up by id, ignoring case, in this scope and then
            // its ancestors; " customer_id " matches a node with id CUSTOMER_ID. The first scope
            // with a match wins, and the match is marked used there.
            scope.nodes(com.jaltenor.fabric.common.Util.trimChar(pojo.code, ' ')).forEach(
                    n -> dictionaryUpdater.write(new DataNode(node, NodeTypes.API_FIELD, com.jaltenor.fabric.common.Util.map(),
                            Collections.singleton(Util.link(LinkTypes.USE, n, n.propertyMap())))));
        }
    }

    public static GraphitPojo deserialize(String serialized) {
        // Uses the shared Json instance to map the JSON text onto GraphitPojo fields.
        return Json.get().fromJson(serialized, GraphitPojo.class);
    }
}
