/*
 * Wraps one JDBC ResultSetMetaData and hands each column query to it unchanged, returning its
 * answers and exceptions as they are. No state is kept besides the wrapped reference. A subclass
 * can therefore override a single query, such as one column's label or type, while the rest keep
 * the wrapped behaviour.
 */
package com.jaltenor.fabric.common.jdbc.delegates;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Forwards every ResultSetMetaData call to the wrapped metadata; subclasses override what they change.
 */
public class ResultSetMetaDataDelegate implements ResultSetMetaData {
    /**
     * Set once by the constructor. A null is not rejected and surfaces as a NullPointerException
     * on the first forwarded query.
     */
    private final ResultSetMetaData delegate;

    public ResultSetMetaDataDelegate(ResultSetMetaData delegate) {
        this.delegate = delegate;
    }

    /**
     * Column arguments throughout are 1-based positions, valid from 1 to getColumnCount(), and are
     * passed unchanged. An out-of-range value fails in the wrapped metadata.
     */
    @Override
    public String getCatalogName(int column) throws SQLException {
        return delegate.getCatalogName(column);
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        return delegate.getColumnClassName(column);
    }

    @Override
    public int getColumnCount() throws SQLException {
        return delegate.getColumnCount();
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        return delegate.getColumnDisplaySize(column);
    }

    /**
     * The label is the name a ResultSet's String-keyed getters match, while getColumnName gives
     * the underlying name. A subclass renaming columns should keep this consistent with any
     * ResultSet wrapper it pairs with.
     */
    @Override
    public String getColumnLabel(int column) throws SQLException {
        return delegate.getColumnLabel(column);
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return delegate.getColumnName(column);
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        return delegate.getColumnType(column);
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return delegate.getColumnTypeName(column);
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return delegate.getPrecision(column);
    }

    @Override
    public int getScale(int column) throws SQLException {
        return delegate.getScale(column);
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        return delegate.getSchemaName(column);
    }

    @Override
    public String getTableName(int column) throws SQLException {
        return delegate.getTableName(column);
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        return delegate.isAutoIncrement(column);
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        return delegate.isCaseSensitive(column);
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        return delegate.isCurrency(column);
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return delegate.isDefinitelyWritable(column);
    }

    /**
     * Returns an int constant (columnNoNulls, columnNullable or columnNullableUnknown) rather than
     * a boolean.
     */
    @Override
    public int isNullable(int column) throws SQLException {
        return delegate.isNullable(column);
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        return delegate.isReadOnly(column);
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        return delegate.isSearchable(column);
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        return delegate.isSigned(column);
    }

    /**
     * Answered wholly by the wrapped metadata, as is unwrap below, so this wrapper's own class is
     * not considered.
     */
    @Override
    public boolean isWrapperFor(Class<?> type) throws SQLException {
        return delegate.isWrapperFor(type);
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        return delegate.isWritable(column);
    }

    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        return delegate.unwrap(type);
    }
}
