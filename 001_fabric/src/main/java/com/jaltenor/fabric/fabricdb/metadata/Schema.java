package com.jaltenor.fabric.fabricdb.metadata;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A micro-DB schema: its name, tables, indices and views (with the query of each view the schema
 * creates), and whether it is a common (shared) schema.
 */
public class Schema {
    public final String name;
    public final Table[] tables;
    public final Index[] indices;
    public final String[] views;
    /** The views to create, by name, with the query each one is; empty for a schema read from a database. */
    public final Map<String, String> viewQueries;
    public final boolean isCommon;

    public Schema(String name, Table[] tables, boolean isCommon) {
        this(name, tables, new Index[0], new String[0], isCommon);
    }

    public Schema(String name, Table[] tables, Index[] indices, String[] views, boolean isCommon) {
        this(name, tables, indices, views, Map.of(), isCommon);
    }

    public Schema(String name, Table[] tables, Index[] indices, String[] views, Map<String, String> viewQueries, boolean isCommon) {
        this.name = name;
        this.tables = tables == null ? new Table[0] : tables;
        this.indices = indices == null ? new Index[0] : indices;
        this.views = views == null ? new String[0] : views;
        this.viewQueries = viewQueries;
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
        Map<String, String> viewQueries = new LinkedHashMap<>(a.viewQueries);
        viewQueries.putAll(b.viewQueries);
        return new Schema(name,
                Stream.concat(Arrays.stream(a.tables), Arrays.stream(b.tables)).toArray(Table[]::new),
                Stream.concat(Arrays.stream(a.indices), Arrays.stream(b.indices)).toArray(Index[]::new),
                Stream.concat(Arrays.stream(a.views), Arrays.stream(b.views)).toArray(String[]::new),
                viewQueries, a.isCommon);
    }

    @Override
    public String toString() {
        return name;
    }
}
