/*
 * Answers JDBC metadata from two parallel arrays, labels and Java types, where column k reads
 * position k-1 of both. The type code and type name are derived from the Java type through
 * JdbcUtil. Every other answer is fixed: read-only, not writable, nullability unknown, and empty
 * schema, table and catalog names.
 */
package com.jaltenor.fabric.session.sql;

import com.jaltenor.fabric.common.jdbc.JdbcUtil;

import java.lang.reflect.Type;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Result set metadata given by column labels and their Java types.
 */
public class FabricResultSetMetaData implements ResultSetMetaData {
    private final String[] columns;
    /**
     * Must be at least as long as columns; getColumnType(k) reads types[k-1].
     */
    private final Type[] types;

    public FabricResultSetMetaData(String[] columns, Type[] types) {
        this.columns = columns;
        this.types = types;
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public boolean isAutoIncrement(int column) {
        return false;
    }

    @Override
    public boolean isCaseSensitive(int column) {
        return true;
    }

    @Override
    public boolean isSearchable(int column) {
        return false;
    }

    @Override
    public boolean isCurrency(int column) {
        return false;
    }

    @Override
    public int isNullable(int column) {
        return columnNullableUnknown;
    }

    @Override
    public boolean isSigned(int column) {
        return false;
    }

    @Override
    public int getColumnDisplaySize(int column) {
        return 0;
    }

    @Override
    public String getColumnLabel(int column) {
        // Column 1 maps to columns[0]. A number outside 1..length throws
        // ArrayIndexOutOfBoundsException rather than SQLException.
        return columns[column - 1];
    }

    @Override
    public String getColumnName(int column) {
        // Name and label are the same string; there is no separate underlying column name.
        return columns[column - 1];
    }

    @Override
    public String getSchemaName(int column) {
        return "";
    }

    @Override
    public int getPrecision(int column) {
        return 0;
    }

    @Override
    public int getScale(int column) {
        return 0;
    }

    @Override
    public String getTableName(int column) {
        return "";
    }

    @Override
    public String getCatalogName(int column) {
        return "";
    }

    @Override
    public int getColumnType(int column) {
        // The JDBC type code is derived from the column's Java type.
        return JdbcUtil.typeIdByJavaType(types[column - 1]);
    }

    @Override
    public String getColumnTypeName(int column) {
        // Built from getColumnType, so the name and the code always agree.
        return JdbcUtil.typeNameById(getColumnType(column));
    }

    @Override
    public boolean isReadOnly(int column) {
        return true;
    }

    @Override
    public boolean isWritable(int column) {
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int column) {
        return false;
    }

    @Override
    public String getColumnClassName(int column) {
        // The Java type's own name. For a column typed String.class this is java.lang.String.
        return types[column - 1].getTypeName();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwraps only to types this object already is; it wraps nothing else.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper of " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
