// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model.impl;

import com.jaltenor.discovery.schema.model.Property;

import java.util.Objects;

/**
 * A property value with its provenance: the score (confidence) and the source that set it.
 */
public class PropertyImpl implements Property {
    private final String id;
    private final String description;
    private final Object value;
    private final String name;
    private final double score;
    private final String source;
    private final String notes;

    public PropertyImpl(String id, String description, Object value, String name, double score, String source, String notes) {
        this.id = id;
        this.description = description;
        this.value = value;
        this.name = name;
        this.score = score;
        this.source = source;
        this.notes = notes;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public String getName() {
        return name;
    }

    public double getScore() {
        return score;
    }

    public String getSource() {
        return source;
    }

    public String getNotes() {
        return notes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PropertyImpl p)) return false;
        return Double.compare(score, p.score) == 0 && Objects.equals(id, p.id) && Objects.equals(description, p.description)
                && Objects.equals(value, p.value) && Objects.equals(name, p.name) && Objects.equals(source, p.source)
                && Objects.equals(notes, p.notes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, description, value, name, score, source, notes);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
