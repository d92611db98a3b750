// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model.impl;

import com.jaltenor.discovery.schema.model.ClassNode;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.model.RefersTo;

import java.util.Collections;
import java.util.Map;

/**
 * A reference between two classes, with the referring and referred columns.
 */
public class ConcreteRefersToRelation implements RefersTo<ClassNode> {
    private final ConcreteClassNode target;
    private final String fromColumns;
    private final String toColumns;
    private final double score;
    private final String source;
    private final String description;
    private final String notes;
    private final Map<String, Property> properties;

    public ConcreteRefersToRelation(ConcreteClassNode target, String fromColumns, String toColumns, double score, String source,
                                    String description, String notes, Map<String, Property> properties) {
        this.target = target;
        this.fromColumns = fromColumns;
        this.toColumns = toColumns;
        this.score = score;
        this.source = source;
        this.description = description;
        this.notes = notes;
        this.properties = properties == null ? Collections.emptyMap() : properties;
    }

    @Override
    public ClassNode getNode() {
        return target;
    }

    public String getFromColumns() {
        return fromColumns;
    }

    public String getToColumns() {
        return toColumns;
    }

    @Override
    public double getScore() {
        return score;
    }

    @Override
    public String getSource() {
        return source;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getNotes() {
        return notes;
    }

    @Override
    public Map<String, Property> getProperties() {
        return properties;
    }

    @Override
    public Property property(String name) {
        return properties.get(name);
    }

    /**
     * The edge property names of a foreign key reference.
     */
    public enum FkCategory {
        fkTableName, pkTableName, fkColumnName, pkColumnName
    }
}
