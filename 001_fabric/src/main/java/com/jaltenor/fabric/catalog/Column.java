/*
 * Holds a column's name, owning table, optional alias and a map of catalog properties. equals and
 * hashCode include the props map, which property() mutates, so a Column must not gain properties
 * while it sits in a hash-based set or map.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.discovery.schema.model.Property;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings("rawtypes")
final class Column {
    private final String name;
    private final Table table;
    private final String alias;
    private final Map<String, Property> props;

    public Column(String name, Table table, String alias) {
        // Starts with a fresh mutable map so property() can add entries.
        this(name, table, alias, new HashMap<>());
    }

    /**
     * The map is stored as given, not copied, so it must be mutable for property() to work, and
     * later writes are visible to the caller.
     */
    public Column(String name, Table table, String alias, Map<String, Property> props) {
        this.name = name;
        this.table = table;
        this.alias = alias;
        this.props = props;
    }

    public String getName() {
        return name;
    }

    public Table getTable() {
        return table;
    }

    public String getAlias() {
        return alias;
    }

    public Map<String, Property> getProps() {
        return props;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public Column property(String name, Property value) {
        props.put(name, value);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Column column = (Column) o;
        // name and table must be non-null, while alias may be null.
        return name.equals(column.name)
                && table.equals(column.table)
                && Objects.equals(alias, column.alias)
                && props.equals(column.props);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, table, alias, props);
    }

    @Override
    public String toString() {
        return "Column{" +
                "name='" + name + '\'' +
                ", table=" + table +
                ", alias='" + alias + '\'' +
                ", props=" + props +
                '}';
    }
}
