// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.structure;

import com.jaltenor.discovery.schema.model.Property;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node or relation read back from the catalog graph: its id and its properties by name.
 */
public abstract class SchemaObject {
    private final String id;
    private final Map<String, Property> properties = new LinkedHashMap<>();

    protected SchemaObject(String id, Map<String, Property> properties) {
        this.id = id;
        if (properties != null) this.properties.putAll(properties);
    }

    public String getId() {
        return id;
    }

    /**
     * The properties by name (live and mutable).
     */
    public Map<String, Property> getProperties() {
        return properties;
    }
}
