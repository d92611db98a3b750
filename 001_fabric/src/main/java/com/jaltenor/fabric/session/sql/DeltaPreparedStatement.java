/*
 * Acts as a PreparedStatement that runs no SQL locally: bound parameters are collected in a map,
 * and each execute sends the table, the iid, the query text and the parameters to
 * IidFinderApi.applyUpdate for the LU. The iid comes from a supplier at execute time, so it
 * follows the scope at that moment and not the scope at prepare time. Queries are refused,
 * timeout, fetch size and max-row settings are ignored, and update counts are always 0.
 */
package com.jaltenor.fabric.session.sql;

import com.jaltenor.antlr4.FabricSQLiteParser;
import com.jaltenor.antlr4.SQLiteStatement;
import com.jaltenor.cdbms.finder.api.IidFinderApi;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.jdbc.SimpleParameterMetaData;
import com.jaltenor.fabric.common.jdbc.delegates.PreparedStatementDelegate;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class DeltaPreparedStatement extends PreparedStatementDelegate {

    private static final Log log = Log.a(DeltaPreparedStatement.class);

    /**
     * Bound values keyed by 1-based JDBC index; a later set on the same index replaces the earlier
     * value, and values stay across executions until clearParameters.
     */
    private final Map<Integer, Object> params = new HashMap<>();

    private final String luName;

    private final Supplier<String> getIid;

    private final SQLiteStatement statement;

    /**
     * The delegate may be null, as AsyncTransaction passes it; the execution, parameter and close
     * methods overridden here do not use it.
     */
    DeltaPreparedStatement(String luName, Supplier<String> getIid, SQLiteStatement statement, PreparedStatement preparedStatement) {
        super(preparedStatement);
        this.luName = luName;
        this.getIid = getIid;
        this.statement = statement;
    }

    /**
     * Builds a positional array from indices 1..n, where n is the map size, so indices must run
     * from 1 without gaps. Example: {1:"a", 2:5} gives ["a", 5], but {1:"a", 3:5} gives ["a",
     * null] and 5 is left out.
     */
    private Object[] getParams() {
        Object[] p = new Object[params.size()];
        for (int i = 0; i < p.length; i++) {
            p[i] = params.get(i + 1);
        }
        return p;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        throw new SQLException("executeQuery is not supported");
    }

    @Override
    public boolean execute() throws SQLException {
        // Any failure, including a missing iid from the supplier, is logged and rethrown as
        // SQLException.
        try {
            String tableName = statement.getTable();
            String iid = getIid.get();
            String sql = statement.getQuery();
            Object[] params = getParams();
            IidFinderApi.applyUpdate(luName, tableName, iid, sql, params);
        } catch (Exception e) {
            log.error(e);
            throw new SQLException("Failed to write to delta", e);
        }

        // always reports no result set
        return false;
    }

    @Override
    public int executeUpdate() throws SQLException {
        // Reports 0 rows whatever the delta update changed.
        execute();

        return 0;
    }

    @Override
    public int getUpdateCount() {
        return 0;
    }

    @Override
    public void setQueryTimeout(int seconds) {
    }

    @Override
    public void setObject(int parameterIndex, Object x) {
        // Every typed setter funnels here and stores its boxed value as-is, with no type
        // conversion.
        params.put(parameterIndex, x);
    }

    @Override
    public void setString(int parameterIndex, String x) {
        setObject(parameterIndex, x);
    }

    @Override
    public void setLong(int parameterIndex, long x) {
        setObject(parameterIndex, x);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) {
        setObject(parameterIndex, x);
    }

    @Override
    public void setByte(int parameterIndex, byte x) {
        setObject(parameterIndex, x);
    }

    @Override
    public void setShort(int parameterIndex, short x) {
        setObject(parameterIndex, x);
    }

    @Override
    public void setInt(int parameterIndex, int x) {
        setObject(parameterIndex, x);
    }

    @Override
    public void setFloat(int parameterIndex, float x) {
        setObject(parameterIndex, x);
    }

    @Override
    public void setDouble(int parameterIndex, double x) {
        setObject(parameterIndex, x);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) {
        setObject(parameterIndex, x);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) {
        setObject(parameterIndex, x);
    }

    @Override
    public void setDate(int parameterIndex, Date x) {
        setObject(parameterIndex, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x) {
        setObject(parameterIndex, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) {
        setObject(parameterIndex, x);
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) {
        setObject(parameterIndex, x);
    }

    @Override
    public void setClob(int parameterIndex, Clob x) {
        setObject(parameterIndex, x);
    }

    @Override
    public void setArray(int parameterIndex, Array x) {
        setObject(parameterIndex, x);
    }

    @Override
    public int getQueryTimeout() {
        // A timeout set through setQueryTimeout is ignored, and the reported timeout is
        // Integer.MAX_VALUE.
        return Integer.MAX_VALUE;
    }

    @Override
    public void clearParameters() {
        params.clear();
    }

    @Override
    public Connection getConnection() throws SQLException {
        throw new SQLException("getConnection is not supported");
    }

    /**
     * Nothing is released on close, and the parameter map stays as it was.
     */
    @Override
    public void close() {
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {

    }

    @Override
    public void setMaxRows(int max) {
    }

    @Override
    public ParameterMetaData getParameterMetaData() {
        // Reports one parameter for each placeholder FabricSQLiteParser.paramsCount counts in the
        // query, backed by an int array of that length with every entry zero.
        return new SimpleParameterMetaData(new int[FabricSQLiteParser.paramsCount(statement.getQuery())]);
    }

    @Override
    public boolean isClosed() {
        return true;
    }
}
