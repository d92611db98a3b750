// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model.impl;

import com.jaltenor.discovery.schema.model.Relation;

/**
 * A dataset node (a table, an API); it is defined by a class node.
 */
public class ConcreteDataset extends ConcreteNode {
    private Relation<ConcreteClassNode> definedBy;

    public ConcreteDataset(String id, double score, String source, String description, String notes, String name) {
        super(id, score, source, description, notes, name, null);
    }

    public void definedBy(ConcreteClassNode classNode, double score, String source, String notes) {
        definedBy = new Edge<>(classNode, score, source, notes, null);
    }

    /**
     * The class this dataset is defined by, or null.
     */
    public Relation<ConcreteClassNode> getDefinedBy() {
        return definedBy;
    }
}
