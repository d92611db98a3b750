// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.structure;

import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.model.impl.PropertyImpl;

import java.util.Map;

/**
 * A catalog node read back from the graph: data platform, schema, dataset, class or field (see
 * {@link NodeType}).
 */
public class SchemaModel extends SchemaObject {
    private final String name;
    private final String type;

    public SchemaModel(String id, String name, String type, Map<String, Property> properties) {
        super(id, properties);
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /**
     * The node type, as a {@link NodeType}'s toString (a name; "class" for _class).
     */
    public String getType() {
        return type;
    }

    /**
     * Adds (or replaces) the property name.
     */
    public void addProperty(String id, String description, Object value, double score, String source, String name, String notes) {
        getProperties().put(name, new PropertyImpl(id, description, value, name, score, source, notes));
    }
}
