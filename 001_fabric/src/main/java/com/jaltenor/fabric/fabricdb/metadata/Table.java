/*
 * Holds a table's name, columns, full-text-search flag and foreign keys in public final fields;
 * name() and toString() both return the name.
 */
package com.jaltenor.fabric.fabricdb.metadata;

/**
 * A micro-DB table: its name, columns, full-text-search flag and foreign keys.
 */
public class Table {
    public final String name;
    public final Column[] columns;
    public final boolean textSearch;
    public final FKConstraint[] fks;

    public Table(String name, Column[] columns) {
        this(name, columns, false, new FKConstraint[0]);
    }

    public Table(String name, Column[] columns, boolean textSearch, FKConstraint[] fks) {
        this.name = name;
        this.columns = columns;
        this.textSearch = textSearch;
        // A null foreign-key array becomes an empty one, so callers such as the DDL and sorting
        // code can loop over fks without a null check.
        this.fks = fks == null ? new FKConstraint[0] : fks;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
