package com.jaltenor.fabric.fabricdb.metadata;

/**
 * A column of an index and its sort order.
 */
public class IndexColumn {
    public final String name;
    public final boolean ascending;

    public IndexColumn(String name, boolean ascending) {
        this.name = name;
        this.ascending = ascending;
    }

    public String name() {
        return name;
    }
}
