/*
 * Answers JDBC foreign-key metadata queries for LU types by turning the links in LuMetaData into
 * rows of a SimpleResultSet. getExportedKeys reads each table's outgoing links, and getImportKeys
 * reads its incoming ones. Both walk the chosen LU types, filter tables by name, and pass the link
 * lists to parseExported or parseImported. Those convert each link map into a small link object
 * and then into a fourteen-column row. The columns and types arrays fix the row layout, so every
 * row array must keep that order.
 */
package com.jaltenor.fabric.session.metadata;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.SimpleResultSet;
import com.jaltenor.fabric.session.Fabric;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LuMetaDataUtil {

    LuMetaDataUtil() {
    }

    /**
     * The names follow the JDBC getExportedKeys/getImportedKeys result layout, and types gives the
     * Java type for each position.
     */
    private static final String[] columns = new String[]{"PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY"};
    private static final Type[] types = new Type[]{String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, short.class, short.class, short.class, String.class, String.class, short.class};

    /**
     * These have the same values as DatabaseMetaData.importedKeyNoAction and
     * importedKeyNotDeferrable. They fill every row's update rule, delete rule and deferrability.
     */
    private static final int IMPORTED_KEY_NO_ACTION = 3;
    private static final int IMPORTED_KEY_NOT_DEFERRABLE = 7;

    /**
     * Returns a list of foreign keys that reference the given table's primary key columns.
     *
     * @param schema table's schema name, if null, searches all LU types
     * @param table  table name
     * @return a list of foreign keys that reference the given table's primary key columns
     */
    public static ResultSet getExportedKeys(String schema, String table) {
        // A null or empty schema means every LU type; otherwise only the named one is searched.
        Collection<String> luTypeList = Util.isEmpty(schema) ? Fabric.luTypeList() : Collections.singletonList(schema);

        List<Object[]> list = new ArrayList<>();
        for (String luType : luTypeList) {
            // These two type names are skipped even when passed explicitly as the schema.
            if (luType.equalsIgnoreCase("k2_ref") || luType.equalsIgnoreCase("k2_ws")) {
                continue;
            }
            LuMetaData metaData = LuMetaDataBuilder.INSTANCE.getLUSchema(luType);

            Stream<Map.Entry<String, LuMetaData.TableMetData>> stream = metaData.entrySet().stream();
            // With no table name, every table of the type is reported; with one, the match ignores
            // case.
            if (!Util.isEmpty(table)) {
                stream = stream.filter(e -> e.getKey().equalsIgnoreCase(table));
            }
            stream.forEach(entry -> {
                List<Map<String, Map<String, String>>> out = getLink(metaData, entry.getKey(), "out");
                // Tables with no outgoing links add no rows.
                if (!Util.isEmpty(out)) {
                    list.addAll(parseExported(luType, entry.getKey(), out));
                }

            });
        }
        return new SimpleResultSet(columns, types, list);
    }

    /**
     * Returns a list of foreign keys that store references to the given table's primary key columns.
     *
     * @param schema table's schema name, if null, searches all LU types
     * @param table  table name
     * @return list of foreign keys that store references to the given table's primary key columns.
     */
    public static ResultSet getImportKeys(String schema, String table) {
        Collection<String> luTypeList = Util.isEmpty(schema) ? Fabric.luTypeList() : Collections.singletonList(schema);

        List<Object[]> list = new ArrayList<>();
        for (String luType : luTypeList) {
            if (luType.equalsIgnoreCase("k2_ref") || luType.equalsIgnoreCase("k2_ws")) {
                continue;
            }
            LuMetaData metaData = LuMetaDataBuilder.INSTANCE.getLUSchema(luType);

            Stream<Map.Entry<String, LuMetaData.TableMetData>> stream = metaData.entrySet().stream();
            if (!Util.isEmpty(table)) {
                stream = stream.filter(e -> e.getKey().equalsIgnoreCase(table));
            }
            stream.forEach(entry -> {
                List<Map<String, Map<String, String>>> in = getLink(metaData, entry.getKey(), "in");
                if (!Util.isEmpty(in)) {
                    list.addAll(parseImported(luType, entry.getKey(), in));
                }

            });
        }

        return new SimpleResultSet(columns, types, list);
    }

    private static List<Object[]> parseExported(String schema, String table, List<Map<String, Map<String, String>>> out) {
        List<Object[]> list = new ArrayList<>();

        // Links are grouped by population name, which becomes FK_NAME, and KEY_SEQ counts from 1
        // within each group in link order. For example, two links with population P give rows with
        // KEY_SEQ 1 and 2, both with FK_NAME P. Groups come out in the grouping map's order, not
        // the input order.
        out.stream()
                .map(LuMetaDataUtil::newExportLink)
                .collect(Collectors.groupingBy(l -> l.fkName))
                .forEach((k, v) -> {
                    AtomicInteger i = new AtomicInteger(1);
                    // The LU type name fills both schema columns, catalogs stay null and PK_NAME
                    // is an empty string; this table is the primary-key side.
                    v.forEach(l -> list.add(new Object[]{null, schema, table, l.pkColumn, null, schema
                            , l.fkTable, l.fkColumn, i.getAndIncrement(), IMPORTED_KEY_NO_ACTION, IMPORTED_KEY_NO_ACTION,
                            k, "",
                            IMPORTED_KEY_NOT_DEFERRABLE}));
                });

        return list;
    }

    private static List<Object[]> parseImported(String schema, String table, List<Map<String, Map<String, String>>> out) {
        List<Object[]> list = new ArrayList<>();

        out.stream()
                .map(LuMetaDataUtil::newImportLink)
                .collect(Collectors.groupingBy(l -> l.fkName))
                .forEach((k, v) -> {
                    AtomicInteger i = new AtomicInteger(1);
                    // Here the linked source table is the primary-key side and this table the
                    // foreign-key side, the reverse of parseExported.
                    v.forEach(l -> list.add(new Object[]{null, schema, l.pkTable, l.pkColumn, null, schema,
                            table, l.fkColumn, i.getAndIncrement(), IMPORTED_KEY_NO_ACTION, IMPORTED_KEY_NO_ACTION,
                            k, "",
                            IMPORTED_KEY_NOT_DEFERRABLE}));
                });

        return list;
    }

    /**
     * type is "in" or "out"; table must be a key present in metaData, which holds because callers
     * take it from the map's own entry set.
     */
    private static List<Map<String, Map<String, String>>> getLink(LuMetaData metaData, String table, String type) {
        LuMetaData.TableMetData tableMetData = metaData.get(table);
        Map<String, List<Map<String, Map<String, String>>>> links = tableMetData.getLinks();
        return links.get(type);
    }

    private static ImportLink newImportLink(Map<String, Map<String, String>> o) {
        // An incoming link's "from" map names the primary-key table and column; its "to" map gives
        // the foreign-key column and the population.
        Map<String, String> from = o.get("from");
        String pkTable = from.get("table");
        String pkColumn = from.get("column");
        Map<String, String> to = o.get("to");
        String fkColumn = to.get("column");
        String fkName = to.get("population");
        return new ImportLink(pkColumn, pkTable, fkColumn, fkName);
    }

    private static ExportLink newExportLink(Map<String, Map<String, String>> o) {
        // An outgoing link's "from" column is the primary key; "to" names the foreign-key table,
        // column and population.
        Map<String, String> from = o.get("from");
        String pkColumn = from.get("column");
        Map<String, String> to = o.get("to");
        String fkTable = to.get("table");
        String fkColumn = to.get("column");
        String fkName = to.get("population");
        return new ExportLink(pkColumn, fkTable, fkColumn, fkName);
    }

    /**
     * One outgoing link reduced to the fields a result row needs.
     */
    private static class ExportLink {
        final String pkColumn;
        final String fkTable;
        final String fkColumn;
        final String fkName;

        public ExportLink(String pkColumn, String fkTable, String fkColumn, String fkName) {
            this.pkColumn = pkColumn;
            this.fkTable = fkTable;
            this.fkColumn = fkColumn;
            this.fkName = fkName;
        }
    }

    private static class ImportLink {
        final String pkColumn;
        final String pkTable;
        final String fkColumn;
        final String fkName;

        public ImportLink(String pkColumn, String pkTable, String fkColumn, String fkName) {
            this.pkColumn = pkColumn;
            this.pkTable = pkTable;
            this.fkColumn = fkColumn;
            this.fkName = fkName;
        }
    }


}
