// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model.impl;

import com.jaltenor.discovery.schema.model.Relation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A schema node; it contains datasets.
 */
public class ConcreteSchemaNode extends ConcreteNode {
    private final List<Relation<ConcreteDataset>> datasets = new ArrayList<>();

    public ConcreteSchemaNode(String id, double score, String source, String description, String notes, String name) {
        super(id, score, source, description, notes, name, null);
    }

    public void contains(ConcreteDataset dataset, double score, String source, String notes) {
        datasets.add(new Edge<>(dataset, score, source, notes, null));
    }

    public Collection<Relation<ConcreteDataset>> getDatasets() {
        return Collections.unmodifiableList(datasets);
    }
}
