/*
 * Holds a table's name, schema and a map of named properties, with value equality over all three.
 * The map passed to the constructor is stored without copying, so property() writes into the
 * caller's map and changes equals and hashCode; do not change a Table while it is a key in a hash
 * set or map.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.discovery.schema.model.Property;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

final class Table {
    private final String name;
    private final String schema;
    private final Map<String, Property> props;

    /**
     * Starts with an empty mutable HashMap so that property() can add to it.
     */
    public Table(String name, String schema) {
        this(name, schema, new HashMap<>());
    }

    public Table(String name, String schema, Map<String, Property> props) {
        this.name = name;
        this.schema = schema;
        this.props = props;
    }

    public String getName() {
        return name;
    }

    public String getSchema() {
        return schema;
    }

    public Map<String, Property> getProps() {
        return props;
    }

    /**
     * Adds or replaces the property under name and returns this, so calls can be chained.
     */
    public Table property(String name, Property value) {
        props.put(name, value);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Table table = (Table) o;
        return name.equals(table.name) && schema.equals(table.schema) && props.equals(table.props);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, schema, props);
    }

    @Override
    public String toString() {
        return "Table{" +
                "name='" + name + '\'' +
                ", schema='" + schema + '\'' +
                ", props=" + props +
                '}';
    }
}
