package com.jaltenor.antlr4;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * A parsed SQLite statement: its text and type, the table it targets, the tables it names and, when
 * parsed deeply, its WHERE columns and written columns. When it wraps a Fabric command (a
 * select from the command's result), the command text is kept too.
 */
public class SQLiteStatement {

    private final String query;
    private final SQLiteType type;
    private final String schema;
    private final String table;
    private final List<TableToken> tablesTokens;
    private final Collection<String> tablesAndSchema;
    private final List<String> selectTables;
    private final Collection<String> selectSchemas;
    private final List<ColumnInfo> whereColumns;
    private final List<ColumnInfo> parameterizedWhereColumns;
    private final List<WriteInfo> writes;
    private final List<WriteInfo> parameterizedWrites;
    private final boolean implicitWrite;
    private final String fabricCmd;

    public SQLiteStatement(String query, SQLiteType type, String schema, String table, List<TableToken> tablesTokens,
                           Collection<String> tablesAndSchema, List<String> selectTables, Collection<String> selectSchemas,
                           List<ColumnInfo> whereColumns, List<ColumnInfo> parameterizedWhereColumns,
                           List<WriteInfo> writes, List<WriteInfo> parameterizedWrites, boolean implicitWrite,
                           String fabricCmd) {
        this.query = query;
        this.type = type;
        this.schema = schema;
        this.table = table;
        this.tablesTokens = tablesTokens;
        this.tablesAndSchema = tablesAndSchema;
        this.selectTables = selectTables;
        this.selectSchemas = selectSchemas;
        this.whereColumns = whereColumns;
        this.parameterizedWhereColumns = parameterizedWhereColumns;
        this.writes = writes;
        this.parameterizedWrites = parameterizedWrites;
        this.implicitWrite = implicitWrite;
        this.fabricCmd = fabricCmd;
    }

    public String getQuery() {
        return query;
    }

    public SQLiteType getType() {
        return type;
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    public List<TableToken> getTablesTokens() {
        return tablesTokens;
    }

    /**
     * The tables named, each as "schema.table" or "table".
     */
    public Collection<String> getTablesAndSchema() {
        return tablesAndSchema;
    }

    public List<String> getSelectTables() {
        return selectTables;
    }

    public Collection<String> getSelectSchemas() {
        return selectSchemas;
    }

    public List<ColumnInfo> getWhereColumns() {
        return whereColumns;
    }

    public List<ColumnInfo> getParameterizedWhereColumns() {
        return parameterizedWhereColumns;
    }

    public List<WriteInfo> getWrites() {
        return writes;
    }

    public List<WriteInfo> getParameterizedWrites() {
        return parameterizedWrites;
    }

    /**
     * True for an insert without a column list, whose values map to the table's columns in order.
     */
    public boolean isImplicitWrite() {
        return implicitWrite;
    }

    /**
     * True when the statement selects from the result of a Fabric command.
     */
    public boolean isFabricCmdSql() {
        return fabricCmd != null;
    }

    public String getFabricCmd() {
        return fabricCmd;
    }

    /**
     * Statements parsed from the same text are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof SQLiteStatement s && Objects.equals(query, s.query) && type == s.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(query, type);
    }

    @Override
    public String toString() {
        return query;
    }

    /**
     * Where a '?' placeholder sits in the statement (0-based).
     */
    public record ParameterInfo(int parameterIndex) {
    }

    /**
     * A written value: its text, and its placeholder when it is one (else null).
     */
    public record ValueInfo(String text, ParameterInfo parameterInfo) {
    }

    /**
     * A column tested in the WHERE clause: schema and table as written (may be null), the operator
     * and the value, which may be a placeholder.
     */
    public static class ColumnInfo {
        private final String schemaName;
        private final String tableName;
        private final String columnName;
        private final String operator;
        private final String valueText;
        private final ParameterInfo parameterInfo;

        public ColumnInfo(String schemaName, String tableName, String columnName, String operator, String valueText,
                          ParameterInfo parameterInfo) {
            this.schemaName = schemaName;
            this.tableName = tableName;
            this.columnName = columnName;
            this.operator = operator;
            this.valueText = valueText;
            this.parameterInfo = parameterInfo;
        }

        public String getSchemaName() {
            return schemaName;
        }

        public String getTableName() {
            return tableName;
        }

        public String getColumnName() {
            return columnName;
        }

        public String getOperator() {
            return operator;
        }

        public String getValueText() {
            return valueText;
        }

        /**
         * The placeholder of the value; null when the value is a literal.
         */
        public ParameterInfo getParameterInfo() {
            return parameterInfo;
        }
    }

    /**
     * A column written by an insert or update, with its value.
     */
    public static class WriteInfo {
        private final String columnName;
        private final ValueInfo valueInfo;

        public WriteInfo(String columnName, ValueInfo valueInfo) {
            this.columnName = columnName;
            this.valueInfo = valueInfo;
        }

        public String getColumnName() {
            return columnName;
        }

        public ValueInfo getValueInfo() {
            return valueInfo;
        }
    }
}
