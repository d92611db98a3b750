package com.jaltenor.fabric.fabricdb.metadata;

/**
 * An index of a micro-DB table: its name, columns, uniqueness, table and whether it spans instances.
 */
public class Index {
    public final String name;
    public final IndexColumn[] columns;
    public final boolean unique;
    public final String tableName;
    public final boolean crossLu;

    public Index(String name, IndexColumn[] columns, boolean unique, String tableName) {
        this(name, columns, unique, tableName, false);
    }

    public Index(String name, IndexColumn[] columns, boolean unique, String tableName, boolean crossLu) {
        this.name = name;
        this.columns = columns;
        this.unique = unique;
        this.tableName = tableName;
        this.crossLu = crossLu;
    }

    public String name() {
        return name;
    }
}
