/*
 * Immutable value describing one outgoing link: its link type, the target node id and an optional
 * property map. Value equality covers all three fields.
 */
package com.jaltenor.fabric.catalog.model;

import com.jaltenor.discovery.schema.model.Id;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.fabric.catalog.LinkTypes;

import java.util.Map;
import java.util.Objects;

public final class DataLink {

    private final LinkTypes type;
    private final Id to;
    private final Map<String, Property> properties;

    public DataLink(LinkTypes type, Id to) {
        // Leaves the property map null; equals treats two null maps as equal.
        this(type, to, null);
    }

    public DataLink(final LinkTypes type, final Id to, final Map<String, Property> properties) {
        this.type = type;
        this.to = to;
        this.properties = properties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataLink dataLink = (DataLink) o;
        // Types are enum-like and compared by identity; id and properties go through
        // Objects.equals, so nulls are handled.
        return type == dataLink.type && Objects.equals(to, dataLink.to) && Objects.equals(properties, dataLink.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, to, properties);
    }

    @Override
    public String toString() {
        return "DataLink{" +
                "type='" + type + '\'' +
                ", other='" + to + '\'' +
                ", properties=" + properties +
                '}';
    }

    public LinkTypes type() { return type; }

    /**
     * Exposes the target id stored in the field named to.
     */
    public Id other() { return to; }

    public Map<String, Property> properties() { return properties; }
}
