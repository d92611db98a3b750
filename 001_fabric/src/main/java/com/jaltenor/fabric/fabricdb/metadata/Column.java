/*
 * Holds one column's definition in final public fields. Delta builds a column's signature from its
 * name, type, not-null flag, key flag and default only, so two columns that differ just in size or
 * extra give the same signature and count as unchanged in a schema diff.
 */
package com.jaltenor.fabric.fabricdb.metadata;

/**
 * A column of a micro-DB table: name, type, size, nullability, key membership and default value.
 */
public class Column {
    public final String name;
    public final Type type;
    public final int size;
    public final boolean notNull;
    public final boolean primaryKey;
    public final Object defaultValue;
    public final Object extra;

    /**
     * Leaves extra null. SchemaBuilder builds every column it reads back from a database through
     * this form.
     */
    public Column(String name, Type type, int size, boolean notNull, boolean primaryKey, Object defaultValue) {
        this(name, type, size, notNull, primaryKey, defaultValue, null);
    }

    public Column(String name, Type type, int size, boolean notNull, boolean primaryKey, Object defaultValue, Object extra) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.notNull = notNull;
        this.primaryKey = primaryKey;
        this.defaultValue = defaultValue;
        this.extra = extra;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name + " " + type;
    }
}
