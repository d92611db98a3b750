/*
 * Identifies a table in the catalog and holds the ColumnIds registered for it. The canonical id is
 * computed once in the constructor, so construction throws DataCatalogException when the LU name
 * or the table cannot be resolved.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.discovery.schema.model.Id;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class TableId implements Id {
    final String table;
    final ProjectDictionary project;
    final LuDictionary luDictionary;
    private final Map<String, ColumnId> columns = new HashMap<>();
    private final String canonicalId;

    public TableId(String table, ProjectDictionary project, LuDictionary luDictionary) {
        this.table = table;
        this.project = project;
        this.luDictionary = luDictionary;
        this.canonicalId = id();
    }

    @Override
    public String getId() {
        return table;
    }

    @Override
    public String getCanonicalId() {
        return canonicalId;
    }

    void add(ColumnId column) {
        // Keyed by the column's getId(), so a later column with the same id replaces the earlier
        // one.
        columns.put(column.getId(), column);
    }

    ColumnId column(String column) {
        return columns.get(column);
    }

    private String id() {
        // Builds three tokens with no prefix, e.g. PROJECT:p1.SCHEMA:crm.TABLE:ORDERS. tn is the
        // object name found in the LU, which can differ from the name passed in.
        var sn = LuDictionary.luNameOrFail(luDictionary.getId());
        var tn = tableNameOrFail(table, sn);
        return Util.encodeId(null,
                Arrays.asList(
                        Util.IdToken.of(NodeTypes.PROJECT.name(), project.getCanonicalId()),
                        Util.IdToken.of(NodeTypes.SCHEMA.name(), sn),
                        Util.IdToken.of(NodeTypes.TABLE.name(), tn)));
    }

    static Optional<String> tableName(String table, String lu) {
        return TableDictionary.ludbObject(table, lu).map(t -> t.ludbObjectName);
    }

    static String tableNameOrFail(String table, String lu) {
        // The message names the LU first, e.g. "Table crm.ORDERS is not found".
        return tableName(table, lu).
                orElseThrow(() -> new DataCatalogException(String.format("Table %s.%s is not found", lu, table)));
    }
}
