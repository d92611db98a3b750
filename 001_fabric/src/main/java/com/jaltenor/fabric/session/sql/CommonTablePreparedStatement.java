/*
 * Keeps every bound value twice: in params and on the delegate. Each run turns params into a
 * positional array and hands it, with the query text, to the transaction that owner supplies. The
 * transaction's isLocal then decides whether the delegate also runs the statement, and whose count
 * or rows are returned. A batch keeps one array per addBatch. executeBatch sends each row in turn,
 * then either runs the delegate's batch or clears it. When assertTranMode is given, it runs before
 * every send.
 */
package com.jaltenor.fabric.session.sql;

import com.jaltenor.antlr4.SQLiteStatement;
import com.jaltenor.fabric.common.jdbc.delegates.PreparedStatementDelegate;
import com.jaltenor.fabric.commonArea.CommonTableTransaction;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * A write to a common (reference) table: on execute it runs in the common-area transaction, which
 * is taken lazily from the owner supplier. The bound parameters are kept and go with the statement;
 * a local transaction also runs the statement on the session's connection, so the session reads
 * its own writes before the commit.
 */
public class CommonTablePreparedStatement extends PreparedStatementDelegate {
    private final String query;
    private final SQLiteStatement statement;
    private final Supplier<CommonTableTransaction> owner;
    private final Runnable assertTranMode;
    /**
     * Sorted by index, so lastKey is the highest bound index and currentParams can size the array
     * from it.
     */
    private final TreeMap<Integer, Object> params = new TreeMap<>();
    /**
     * One parameter snapshot per addBatch, in call order.
     */
    private final List<Object[]> batch = new ArrayList<>();
    /**
     * -1 until execute stores a count, as JDBC reports when there is no update count.
     */
    private int updateCount = -1;

    /**
     * Wraps a common-area statement given by its query text.
     */
    public CommonTablePreparedStatement(String query, Supplier<CommonTableTransaction> owner, PreparedStatement ps) throws SQLException {
        super(ps);
        this.query = query;
        // No parsed statement and no mode check here; send skips the check when assertTranMode is
        // null.
        this.statement = null;
        this.owner = owner;
        this.assertTranMode = null;
    }

    /**
     * Wraps a parsed statement of a session transaction; assertTranMode checks the transaction
     * mode before execution.
     */
    public CommonTablePreparedStatement(SQLiteStatement statement, Supplier<CommonTableTransaction> owner, PreparedStatement origin,
                                        Runnable assertTranMode) {
        super(origin);
        this.query = statement.getQuery();
        this.statement = statement;
        this.owner = owner;
        this.assertTranMode = assertTranMode;
    }

    /**
     * Adds the statement to the transaction; no result set. getUpdateCount gives its count.
     */
    @Override
    public boolean execute() throws SQLException {
        // execute goes through executeUpdate, so the statement is sent to the transaction exactly
        // once per call.
        updateCount = executeUpdate();
        return false;
    }

    @Override
    public int getUpdateCount() {
        return updateCount;
    }

    /**
     * Rows come back only from a local transaction, which also runs the statement here; otherwise
     * the write is applied after the commit and returns no rows.
     */
    @Override
    public ResultSet executeQuery() throws SQLException {
        // The send happens before the check, so with a non-local transaction the write is already
        // queued when the exception is thrown.
        CommonTableTransaction trx = send(currentParams());
        if (!trx.isLocal()) {
            throw new SQLException("A write to a common table returns no rows before it is applied: " + query);
        }
        return delegate.executeQuery();
    }

    /**
     * The count of a local transaction's statement as run here; 1 otherwise (the write is applied
     * after the commit).
     */
    @Override
    public int executeUpdate() throws SQLException {
        CommonTableTransaction trx = send(currentParams());
        // For a local transaction the delegate runs too, so the session sees its write and the
        // real count comes back. Otherwise 1 is returned, because nothing has been applied yet.
        return trx.isLocal() ? delegate.executeUpdate() : 1;
    }

    @Override
    public void addBatch() throws SQLException {
        // The snapshot is taken now, so later setter calls do not change this row. The delegate
        // gets the row as well, for the case where the transaction turns out local.
        batch.add(currentParams());
        delegate.addBatch();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        int[] counts = new int[batch.size()];
        CommonTableTransaction trx = null;
        // Each row is sent separately and counted as 1. The transaction returned by the last send
        // decides, below, whether the delegate runs.
        for (int i = 0; i < counts.length; i++) {
            trx = send(batch.get(i));
            counts[i] = 1;
        }
        batch.clear();
        // An empty batch leaves trx null, so the delegate is cleared and an empty array is
        // returned. A local transaction returns the delegate's real counts instead of the ones.
        if (trx != null && trx.isLocal()) {
            return delegate.executeBatch();
        }
        // Clears the delegate's rows so a later executeBatch does not run them again.
        delegate.clearBatch();
        return counts;
    }

    @Override
    public void clearBatch() throws SQLException {
        batch.clear();
        delegate.clearBatch();
    }

    @Override
    public void clearParameters() throws SQLException {
        params.clear();
        delegate.clearParameters();
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        params.put(parameterIndex, x);
        delegate.setObject(parameterIndex, x);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        params.put(parameterIndex, x);
        delegate.setObject(parameterIndex, x, targetSqlType);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        params.put(parameterIndex, x);
        delegate.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // Null is stored rather than removed, so the index still counts toward the array length
        // built from lastKey.
        params.put(parameterIndex, null);
        delegate.setNull(parameterIndex, sqlType);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        params.put(parameterIndex, null);
        delegate.setNull(parameterIndex, sqlType, typeName);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        params.put(parameterIndex, x);
        delegate.setString(parameterIndex, x);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        params.put(parameterIndex, x);
        delegate.setBoolean(parameterIndex, x);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        params.put(parameterIndex, x);
        delegate.setByte(parameterIndex, x);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        params.put(parameterIndex, x);
        delegate.setShort(parameterIndex, x);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        params.put(parameterIndex, x);
        delegate.setInt(parameterIndex, x);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        params.put(parameterIndex, x);
        delegate.setLong(parameterIndex, x);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        params.put(parameterIndex, x);
        delegate.setFloat(parameterIndex, x);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        params.put(parameterIndex, x);
        delegate.setDouble(parameterIndex, x);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        params.put(parameterIndex, x);
        delegate.setBigDecimal(parameterIndex, x);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        params.put(parameterIndex, x);
        delegate.setBytes(parameterIndex, x);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        params.put(parameterIndex, x);
        delegate.setDate(parameterIndex, x);
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        params.put(parameterIndex, x);
        delegate.setDate(parameterIndex, x, cal);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        params.put(parameterIndex, x);
        delegate.setTime(parameterIndex, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        params.put(parameterIndex, x);
        delegate.setTime(parameterIndex, x, cal);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        params.put(parameterIndex, x);
        delegate.setTimestamp(parameterIndex, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        params.put(parameterIndex, x);
        delegate.setTimestamp(parameterIndex, x, cal);
    }

    /**
     * The bound parameters in order (an unbound one is null).
     */
    private Object[] currentParams() {
        // Length is the highest bound index, with gaps left null. For example, params {1="a", 3=5}
        // gives length 3 and ["a", null, 5]. Keys are assumed to be at least 1, as JDBC indexes
        // are.
        Object[] p = new Object[params.isEmpty() ? 0 : params.lastKey()];
        params.forEach((i, v) -> p[i - 1] = v);
        return p;
    }

    private CommonTableTransaction send(Object[] values) throws SQLException {
        // The mode check runs before owner.get, so a wrong mode fails before the transaction is
        // fetched or written to.
        if (assertTranMode != null) {
            assertTranMode.run();
        }
        // Taken from the supplier on every send rather than kept, so the transaction is obtained
        // only once something is actually written.
        CommonTableTransaction trx = owner.get();
        trx.executePrepared(query, values);
        return trx;
    }
}
