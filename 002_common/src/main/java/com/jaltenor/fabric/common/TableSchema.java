/*
 * Splits a qualified name such as "sales.orders" into schema and table at the first dot, and joins
 * them back. A dot at index 0 does not count, so ".orders" keeps the whole string as the table
 * name with the default schema.
 */
package com.jaltenor.fabric.common;

import static com.jaltenor.fabric.common.Util.isEmpty;

public class TableSchema {
    public final String schemaName, tableName;

    public TableSchema(String tableSchema) {
        this(tableSchema, "");
    }

    public TableSchema(String tableSchema, String defaultSchema) {
        int pointIndex = tableSchema.indexOf('.');
        if (pointIndex > 0) {
            schemaName = tableSchema.substring(0, pointIndex);
            // Everything after the first dot is the table, so "a.b.c" gives schema "a" and table
            // "b.c".
            tableName = tableSchema.substring(pointIndex + 1);
        } else {
            schemaName = defaultSchema;
            tableName = tableSchema;
        }
    }

    public static TableSchema parse(String tableSchema) {
        return new TableSchema(tableSchema);
    }


    public static TableSchema parse(String tableSchema, String defaultSchema) {
        return new TableSchema(tableSchema, defaultSchema);
    }

    @Override
    public String toString() {
        return isEmpty(schemaName) ? tableName : schemaName + "." + tableName;
    }


    public static String parseTableName(String tableSchema) {
        int pointIndex = tableSchema.indexOf('.');
        if (pointIndex > 0)
            return tableSchema.substring(pointIndex + 1);
        return tableSchema;
    }

    public static String parseSchemaName(String tableSchema) {
        int pointIndex = tableSchema.indexOf('.');
        if (pointIndex > 0)
            return tableSchema.substring(0, pointIndex);
        // Without a qualifying dot the whole input is returned as the schema, not an empty string.
        return tableSchema;
    }

    public static String concat(String schema, String tablename) {
        // A name that is already qualified keeps its own schema, and the given one is ignored.
        if (tablename.contains(".")) return tablename;
        return isEmpty(schema) ? tablename : String.format("%s.%s", schema, tablename);
    }
}
