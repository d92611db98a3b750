// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.model.impl;

import com.jaltenor.discovery.schema.model.DataPlatform;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.model.Relation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A data platform node; it contains schema nodes.
 */
public class ConcreteDataPlatform extends ConcreteNode implements DataPlatform {
    private final List<Relation<ConcreteSchemaNode>> schemas = new ArrayList<>();

    public ConcreteDataPlatform(String id, double score, String source, String description, String notes, String name, Map<String, Property> properties) {
        super(id, score, source, description, notes, name, properties);
    }

    public void contains(ConcreteSchemaNode schema, double score, String source, String notes) {
        schemas.add(new Edge<>(schema, score, source, notes, null));
    }

    public Collection<Relation<ConcreteSchemaNode>> getSchemas() {
        return Collections.unmodifiableList(schemas);
    }
}
