package com.jaltenor.fabric.fabricdb.metadata;

/**
 * A foreign key of a micro-DB table: its name, the parent schema and table, and the column pairs.
 */
public class FKConstraint {
    public final String name;
    public final String parentSchema;
    public final String parentTable;
    public final ColumnPair[] columns;

    public FKConstraint(String name, String parentSchema, String parentTable, ColumnPair[] columns) {
        this.name = name;
        this.parentSchema = parentSchema;
        this.parentTable = parentTable;
        this.columns = columns;
    }

    public String name() {
        return name;
    }

    /**
     * A child column and the parent column it references.
     */
    public static class ColumnPair {
        public final String column;
        public final String parentColumn;

        public ColumnPair(String column, String parentColumn) {
            this.column = column;
            this.parentColumn = parentColumn;
        }
    }
}
