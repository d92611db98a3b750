/*
 * Collects the catalog content of one schema: the schema node, plus datasets and class nodes keyed
 * by node id without regard to case. add hands each DataNode to a DataNodeProcessor, which
 * receives the dataset and classNode lookups as callbacks, so a repeated id reuses one object.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.model.impl.ConcreteClassNode;
import com.jaltenor.discovery.schema.model.impl.ConcreteDataset;
import com.jaltenor.discovery.schema.model.impl.ConcreteSchemaNode;
import com.jaltenor.fabric.catalog.model.DataNode;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

final class ProjectDictionaryNodesHolder {
    private final ConcreteSchemaNode schemaNode;
    /**
     * Ids that differ only in case share one dataset.
     */
    private final Map<String, ConcreteDataset> datasets = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, ConcreteClassNode> classNodes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final DataNodeProcessor dataNodeProcessor;

    ProjectDictionaryNodesHolder(ConcreteSchemaNode schemaNode) {
        this.schemaNode = schemaNode;
        dataNodeProcessor = new DataNodeProcessor(schemaNode, this::dataset, this::classNode);
    }

    void add(DataNode... nodes) {
        for (DataNode node : nodes) {
            dataNodeProcessor.processNode(node);
        }
    }

    Map<String, ConcreteClassNode> getClassNodes() {
        return Collections.unmodifiableMap(classNodes);
    }

    private ConcreteDataset dataset(String nodeId) {
        return datasets.computeIfAbsent(nodeId, id -> new ConcreteDataset(id, 1.0, "Crawler", "", "", id));
    }

    private ConcreteClassNode classNode(String nodeId, Map<String, Property> nodeProps) {
        ConcreteClassNode classNode;
        // Properties are applied only when a class node is first created; a later call with
        // different properties returns the existing node unchanged.
        if (nodeProps == null || nodeProps.isEmpty()) {
            classNode = classNodes.computeIfAbsent(nodeId, id -> new ConcreteClassNode(id, 1.0, "Crawler", "", "", id));
        } else {
            classNode = classNodes.computeIfAbsent(nodeId, id -> new ConcreteClassNode(id, 1.0, "Crawler", "", "", id, nodeProps));
        }

        return classNode;
    }
}
