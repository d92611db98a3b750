/*
 * Renders one or more schemas of an interface as annotated CREATE TABLE text. For each schema it
 * drops null rows, names starting with _k2_ and tables the filter rejects, then fetches column,
 * key and foreign-key details for the rest in one call. Each table gets its own builder, and
 * foreign keys are grouped by owning table and appended afterwards. Trailing commas are then
 * trimmed. Descriptions come from database remarks and from an optional MTable of notes, and
 * start/end markers plus a dialect line frame each schema.
 */
package com.jaltenor.fabric.interfaceSchema;

import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.mtable.MTable;
import com.jaltenor.fabric.common.mtable.MTables;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class SchemaStringify {
    /**
     * These keys match the JDBC DatabaseMetaData result column labels for tables, columns and
     * keys.
     */
    private static final String TABLE_NAME = "TABLE_NAME";
    private static final String COLUMN_NAME = "COLUMN_NAME";
    private static final String PK_COLUMN_NAME = "PKCOLUMN_NAME";
    private static final String PK_TABLE_NAME = "PKTABLE_NAME";
    private static final String FK_COLUMN_NAME = "FKCOLUMN_NAME";
    private static final String FK_TABLE_NAME = "FKTABLE_NAME";
    private static final String REMARKS = "REMARKS";
    /**
     * Tables whose name starts with this prefix are never rendered.
     */
    private static final String K2_PREFIX = "_k2_";
    private static final String MTABLE_TABLE_NAME = "table";
    private static final String MTABLE_COLUMN_NAME = "column";
    private static final String MTABLE_LOGICAL_NAME = "logical_name";
    private static final String MTABLE_REMARKS = "doc";
    private static final String EMPTY_STRING = "";

    private static final Log log = Log.a(SchemaStringify.class);

    public enum SchemaFilterType {
        NONE, BLACKLIST, WHITELIST
    }

    public record SchemaFilter(SchemaFilterType filterType, Set<String> filteredList) {
        /**
         * Passes every table; its set is empty and never consulted.
         */
        public static final SchemaFilter NO_FILTER = new SchemaFilter();

        private SchemaFilter() {
            this(SchemaFilterType.NONE, new HashSet<>());
        }

        /**
         * Matching uses Set.contains on the exact name: BLACKLIST hides the listed tables, and
         * WHITELIST shows only those.
         */
        public boolean isTableAllowed(String tableName) {
            return switch (filterType) {
                case NONE -> true;
                case BLACKLIST -> !filteredList.contains(tableName);
                case WHITELIST -> filteredList.contains(tableName);
            };
        }
    }

    /**
     * Interface and schema names must be non-empty. mTableName may name an MTable of notes, and if
     * loading it fails, its notes are simply left out.
     */
    public static String stringify(String interfaceName, String schemaName, String environment, String mTableName, SchemaFilter schemaFilter) throws Exception {
        if (Util.isEmpty(interfaceName)) {
            throw new IllegalArgumentException("No interface provided for SchemaStringify");
        }
        if (Util.isEmpty(schemaName)) {
            throw new IllegalArgumentException("No schema provided for SchemaStringify");
        }

        InterfaceSchema interfaceSchema = InterfaceSchemaLogic.INSTANCE;
        StringBuilder sqlStatements = new StringBuilder();

        sqlStatements.append("\n--------------- ").append(schemaName.toUpperCase()).append(" SCHEMA START\n\n");

        List<Map<String, Object>> allTables = interfaceSchema.getTables(interfaceName, null, schemaName, null,
                environment, null, null);

        // An empty schema returns only a notice, without the START header built above.
        if (allTables.isEmpty()) {
            return """

                    ---------------
                    The schema `%s` is empty.
                    ---------------

                    """.formatted(schemaName);
        }

        List<Map<String, Object>> tables = allTables.stream()
                .filter(table -> {
                    if (table == null) return false;
                    String tableName = ParamConvertor.toString(table.get(TABLE_NAME));
                    return !tableName.startsWith(K2_PREFIX) && schemaFilter.isTableAllowed(tableName);

                }).toList();

        if (tables.isEmpty()) {
            return """

                    ---------------
                    The schema `%s` is empty (Filter type: %s).
                    ---------------

                    """.formatted(schemaName, schemaFilter.filterType());
        }

        // For tables A and B this gives "A, B", the single string that getTablesInfo takes.
        String allTableNames = tables.stream().map(table -> table.get(TABLE_NAME).toString()).collect(Collectors.joining(", "));
        log.debug("Schema Name: %s\nTables: %s\n".formatted(schemaName, allTableNames));
        Map<String, InterfaceSchemaLogic.TableInfoResult> tableInfoResultMap = interfaceSchema.getTablesInfo(interfaceName, null, schemaName,
                allTableNames, environment, "true", "true", null);

        MTable mtable;
        try {
            // Any exception while loading falls back to null, and every note lookup then yields an
            // empty string.
            mtable = MTables.get(mTableName);
        } catch (Exception e) {
            mtable = null;
        }

        Map<String, StringBuilder> tableCreateStatements = new HashMap<>();
        Map<String, ArrayList<String>> foreignKeysByTable = new HashMap<>();
        // Per table, the index of the last column's comma and the builder length right after that
        // column's remark.
        Map<String, int[]> lastColumnComma = new HashMap<>();

        // A lookup with a null table and column gives the schema-level note.
        String mTableSchemaRemarks = getMTableRemarks(mtable, null, null);
        // Always null, so only the MTable note can appear as the schema description.
        String metadataRemark = null;

        appendRemarks("-- Schema description: ", sqlStatements, true, mTableSchemaRemarks, metadataRemark);

        for (Map<String, Object> table : tables) {
            String tableName = ParamConvertor.toString(table.get(TABLE_NAME));
            if (tableName.startsWith(K2_PREFIX)) {
                continue;
            }
            String tableRemarks = ParamConvertor.toString(table.get(REMARKS));

            String mTableTableRemarks = getMTableRemarks(mtable, tableName, null);

            StringBuilder createTableSQL = new StringBuilder();
            // Kept by name so foreign keys found while processing other tables can be appended
            // here later.
            tableCreateStatements.put(tableName, createTableSQL);
            createTableSQL.append("-- Table name: ").append(tableName).append("\n");
            appendRemarks("-- Table description: ", createTableSQL,
                    true, tableRemarks, mTableTableRemarks);
            createTableSQL.append("CREATE TABLE ").append(tableName).append(" (");

            InterfaceSchemaLogic.TableInfoResult tableInfo = tableInfoResultMap.get(tableName);
            for (ExtendedMetaDataInfo column : tableInfo.columns) {
                String columnName = column.columnName;
                String columnType = column.dbColumnType;
                String columnRemarks = column.remarks;

                String mTableColumnRemark = getMTableRemarks(mtable, tableName, columnName);

                boolean isNullable = column.isNullable;

                // Every column, key and foreign-key entry ends with a comma. The last comma
                // is dropped when the statement is closed.
                createTableSQL.append("\n\t").append(columnName).append(" ").append(columnType);

                if (!isNullable) {
                    createTableSQL.append(" NOT NULL");
                }
                createTableSQL.append(",");
                // Once a remark follows, the comma is no longer the last character, so its index
                // is saved for trimming.
                int commaIndex = createTableSQL.length() - 1;

                appendRemarks(" -- ", createTableSQL, false, columnRemarks,
                        mTableColumnRemark);
                // Overwritten for each column, so only the last column's position survives.
                lastColumnComma.put(tableName, new int[]{commaIndex, createTableSQL.length()});
            }

            // Each primary-key row becomes its own clause ending in a comma.
            for (Map<String, Object> pk : tableInfo.pks) {
                String primaryKeyColumn = ParamConvertor.toString(pk.get(COLUMN_NAME));
                createTableSQL.append("\n\tPRIMARY KEY (").append(primaryKeyColumn).append("),");
            }

            if (tableInfo.fks != null && !tableInfo.fks.isEmpty()) {
                for (Map<String, Object> fk : tableInfo.fks) {
                    String fkColumnName = ParamConvertor.toString(fk.get(FK_COLUMN_NAME));
                    String pkTableName = ParamConvertor.toString(fk.get(PK_TABLE_NAME));
                    String fkTableName = ParamConvertor.toString(fk.get(FK_TABLE_NAME));
                    String pkColumnName = ParamConvertor.toString(fk.get(PK_COLUMN_NAME));

                    // The text depends only on the row, so identical rows give identical strings
                    // and are kept once.
                    String fkConstraint = "\n\tFOREIGN KEY (" + fkColumnName + ") REFERENCES " + pkTableName + "(" + pkColumnName + "),";

                    // Grouped by the referencing table named in the row, which may differ from the
                    // table being processed.
                    ArrayList<String> fkReferences = foreignKeysByTable.getOrDefault(fkTableName, new ArrayList<>());
                    if (!fkReferences.contains(fkConstraint)) {
                        fkReferences.add(fkConstraint);
                    }
                    foreignKeysByTable.put(fkTableName, fkReferences);
                }
            }
        }

        if (!foreignKeysByTable.isEmpty()) {
            foreignKeysByTable.forEach((tableName, fkConstraints) -> {
                StringBuilder createTableSQL = tableCreateStatements.get(tableName);
                // Keys for tables not rendered in this schema are dropped.
                if (createTableSQL != null) {
                    for (String fk : fkConstraints) {
                        createTableSQL.append(fk);
                    }
                }
            });
        }

        // Iteration follows HashMap order, so tables need not appear in the order they were
        // listed.
        tableCreateStatements.forEach((tableName, stringBuilder) -> {
            int[] columnComma = lastColumnComma.get(tableName);
            // Example: a statement ending in a column line "ID INT, -- key" has columnComma[1]
            // equal to its length, so the comma before the remark is deleted. If a key clause
            // follows, the key's final comma, the last character, is deleted instead.
            boolean endsWithColumn = columnComma != null && columnComma[1] == stringBuilder.length();
            stringBuilder.deleteCharAt(endsWithColumn ? columnComma[0] : stringBuilder.length() - 1); // Remove the last comma
            stringBuilder.append("\n);\n");
            sqlStatements.append(stringBuilder).append("\n");
        });

        String productName = null;
        // The built-in interfaces are reported as SQLite without opening a connection.
        if (interfaceName.equalsIgnoreCase("fabric") || interfaceName.equalsIgnoreCase("fabricdb")) {
            productName = "SQLite";
        } else {
            FabricInterface fabricInterface = InterfacesManager.getInstance().getInterface(interfaceName);
            if (fabricInterface != null) {
                // Opened only to read the product name and closed straight away; an unknown
                // interface leaves out the dialect line.
                try (Connection connection = fabricInterface.getDbConnection()) {
                    productName = connection.getMetaData().getDatabaseProductName();
                }
            }
        }

        if (!Util.isEmpty(productName)) {
            sqlStatements.append("-- The database uses the ").append(productName).append(" dialect");
        }

        sqlStatements.append("\n\n--------------- ").append(schemaName.toUpperCase()).append(" SCHEMA END\n");

        return sqlStatements.toString();
    }

    public static String stringify(String interfaceName, List<String> schemaNames, String environment, List<String> mTableNames) throws Exception {
        return stringify(interfaceName, schemaNames, environment, mTableNames, SchemaFilter.NO_FILTER);
    }

    public static String stringify(String interfaceName, List<String> schemaNames, String environment, List<String> mTableNames, SchemaFilter schemaFilter) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        // A null or empty list is rejected before any output is built.
        if (schemaNames == null || schemaNames.isEmpty()) {
            throw new IllegalArgumentException("No schemas provided for SchemaStringify");
        }

        stringBuilder.append("Schemas:\n");
        for (String schemaName : schemaNames) {
            stringBuilder.append("- ").append(schemaName).append("\n");
        }

        for (int i = 0; i < schemaNames.size(); i++) {
            String schema = schemaNames.get(i);
            // MTable names pair with schemas by position: for schemas [A, B] and notes [M], A uses
            // M and B gets null, so it has no notes.
            String mTableNameSend = (mTableNames != null && mTableNames.size() > i) ? mTableNames.get(i) : null;
            stringBuilder.append(stringify(interfaceName, schema, environment, mTableNameSend, schemaFilter));
        }

        return stringBuilder.toString();
    }

    /**
     * Returns the doc text of the MTable row matched on table and column using the caseInsensitive
     * feature. A missing MTable or a missing row gives an empty string.
     */
    private static String getMTableRemarks(MTable mTable, String tableName, String columnName) {
        if (mTable == null) {
            return EMPTY_STRING;
        }

        Map<String, Object> tableRow = mTable
                .mapByKey(Util.map(MTABLE_TABLE_NAME, tableName, MTABLE_COLUMN_NAME, columnName),
                        MTable.Feature.caseInsensitive);
        if (tableRow == null) {
            return EMPTY_STRING;
        }

        String remark = ParamConvertor.toString(tableRow.get(MTABLE_REMARKS));
        // Table and column notes are prefixed with a non-empty logical name, e.g. Customer and
        // Active buyers give "Customer: Active buyers"; schema notes carry the doc text alone.
        if (!Util.isEmpty(tableName)) {
            String name = ParamConvertor.toString(tableRow.get(MTABLE_LOGICAL_NAME));
            return Util.isEmpty(name) ? remark : name + ": " + remark;
        }

        return remark;
    }

    /**
     * Each non-empty remark gets its own prefix, so a column with both kinds reads " -- db note --
     * mtable note"; with newLine, each remark ends its own line.
     */
    private static void appendRemarks(String prefix, StringBuilder stringBuilder, boolean newLine, String... remarks) {
        if (remarks == null) return;
        for (String remark : remarks) {
            if (!Util.isEmpty(remark)) {
                stringBuilder.append(prefix).append(remark);
                if (newLine) stringBuilder.append("\n");
            }
        }
    }
}
