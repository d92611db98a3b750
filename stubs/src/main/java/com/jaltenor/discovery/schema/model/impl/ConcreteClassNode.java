// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model.impl;

import com.jaltenor.discovery.schema.model.ClassNode;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.model.RefersTo;
import com.jaltenor.discovery.schema.model.Relation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A class node: it contains fields and refers to other classes.
 */
public class ConcreteClassNode extends ConcreteNode implements ClassNode {
    private final List<Relation<ConcreteField>> fields = new ArrayList<>();
    private final List<RefersTo<ClassNode>> references = new ArrayList<>();

    public ConcreteClassNode(String id, double score, String source, String description, String notes, String name) {
        this(id, score, source, description, notes, name, null);
    }

    public ConcreteClassNode(String id, double score, String source, String description, String notes, String name, Map<String, Property> properties) {
        super(id, score, source, description, notes, name, properties);
    }

    public void contains(ConcreteField field, double score, String source, String notes) {
        fields.add(new Edge<>(field, score, source, notes, null));
    }

    public Collection<Relation<ConcreteField>> getFields() {
        return Collections.unmodifiableList(fields);
    }

    /**
     * Adds a reference from this class (columns fromColumns) to target (columns toColumns).
     */
    public void refersTo(ConcreteClassNode target, String fromColumns, String toColumns, double score, String source,
                         String description, String notes, Map<String, Property> properties) {
        references.add(new ConcreteRefersToRelation(target, fromColumns, toColumns, score, source, description, notes, properties));
    }

    public Iterable<RefersTo<ClassNode>> getReferences() {
        return Collections.unmodifiableList(references);
    }
}
