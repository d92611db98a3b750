// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.structure;

import com.jaltenor.discovery.schema.model.Property;

import java.util.Map;

/**
 * A catalog edge read back from the graph (for example a refersTo edge, whose properties name the
 * fk and pk tables and columns).
 */
public class SchemaModelRelation extends SchemaObject {
    private final String name;

    public SchemaModelRelation(String id, String name, Map<String, Property> properties) {
        super(id, properties);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
