// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model.impl;

import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.model.Relation;

import java.util.Map;

/**
 * A field node of a class; a complex field is defined by another class.
 */
public class ConcreteField extends ConcreteNode {
    private Relation<ConcreteClassNode> definedBy;

    public ConcreteField(String id, double score, String source, String description, String notes, String name, Map<String, Property> properties) {
        super(id, score, source, description, notes, name, properties);
    }

    public void definedBy(ConcreteClassNode classNode, double score, String source, String notes, Map<String, Property> properties) {
        definedBy = new Edge<>(classNode, score, source, notes, properties);
    }

    /**
     * The class this field is defined by, or null.
     */
    public Relation<ConcreteClassNode> getDefinedBy() {
        return definedBy;
    }

    /**
     * Adds (or replaces) a property under the given name.
     */
    public void addProperty(String name, Property property) {
        propertyMap().put(name, property);
    }
}
