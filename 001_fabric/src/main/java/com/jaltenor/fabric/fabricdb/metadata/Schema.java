package com.jaltenor.fabric.fabricdb.metadata;

import java.util.Arrays;
import java.util.stream.Stream;

/**
 * A micro-DB schema: its name, tables, indices and views, and whether it is a common (shared) schema.
 */
public class Schema {
    public final String name;
    public final Table[] tables;
    public final Index[] indices;
    public final String[] views;
    public final boolean isCommon;

    public Schema(String name, Table[] tables, boolean isCommon) {
        this(name, tables, new Index[0], new String[0], isCommon);
    }

    public Schema(String name, Table[] tables, Index[] indices, String[] views, boolean isCommon) {
        this.name = name;
        this.tables = tables == null ? new Table[0] : tables;
        this.indices = indices == null ? new Index[0] : indices;
        this.views = views == null ? new String[0] : views;
        this.isCommon = isCommon;
    }

    public String name() {
        return name;
    }

    /**
     * The table of that name, ignoring case, or null.
     */
    public Table getTable(String tableName) {
        return Arrays.stream(tables).filter(t -> t.name.equalsIgnoreCase(tableName)).findFirst().orElse(null);
    }

    /**
     * One schema named {@code name} holding the tables, indices and views of both, in order; it is common if
     * the first one is.
     */
    public static Schema concat(String name, Schema a, Schema b) {
        return new Schema(name,
                Stream.concat(Arrays.stream(a.tables), Arrays.stream(b.tables)).toArray(Table[]::new),
                Stream.concat(Arrays.stream(a.indices), Arrays.stream(b.indices)).toArray(Index[]::new),
                Stream.concat(Arrays.stream(a.views), Arrays.stream(b.views)).toArray(String[]::new),
                a.isCommon);
    }

    @Override
    public String toString() {
        return name;
    }
}
