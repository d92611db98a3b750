// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model.impl;

import com.jaltenor.discovery.schema.model.Id;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.model.Relation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of the catalog model: id, name, provenance (score, source) and properties by name.
 */
public class ConcreteNode implements Id {
    private final String id;
    private final double score;
    private final String source;
    private final String description;
    private final String notes;
    private final String name;
    private final Map<String, Property> properties = new LinkedHashMap<>();

    public ConcreteNode(String id, double score, String source, String description, String notes, String name, Map<String, Property> properties) {
        this.id = id;
        this.score = score;
        this.source = source;
        this.description = description;
        this.notes = notes;
        this.name = name;
        if (properties != null) this.properties.putAll(properties);
    }

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getScore() {
        return score;
    }

    public String getSource() {
        return source;
    }

    public String getDescription() {
        return description;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * The node's properties by name (live).
     */
    public Map<String, Property> propertyMap() {
        return properties;
    }

    /**
     * Adds (or replaces) the property name, with id idPrefix + ".property:" + name.
     */
    public void addProperty(String idPrefix, String name, String description, Object value, double score, String source, String notes) {
        properties.put(name, new PropertyImpl(idPrefix + ".property:" + name, description, value, name, score, source, notes));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + id + "}";
    }

    /**
     * A plain edge of the model (contains, definedBy).
     */
    protected static class Edge<T> implements Relation<T> {
        private final T node;
        private final double score;
        private final String source;
        private final String notes;
        private final Map<String, Property> properties;

        protected Edge(T node, double score, String source, String notes, Map<String, Property> properties) {
            this.node = node;
            this.score = score;
            this.source = source;
            this.notes = notes;
            this.properties = properties == null ? Collections.emptyMap() : properties;
        }

        @Override
        public T getNode() {
            return node;
        }

        @Override
        public double getScore() {
            return score;
        }

        @Override
        public String getSource() {
            return source;
        }

        @Override
        public String getNotes() {
            return notes;
        }

        @Override
        public Map<String, Property> getProperties() {
            return properties;
        }
    }
}
