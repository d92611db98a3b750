/*
 * Wraps a JDBC Statement and passes each call, with its arguments, result and any SQLException,
 * straight to the wrapped statement, keeping no state of its own. A subclass overrides only the
 * calls it changes and reaches the wrapped statement through the protected field. Any call it
 * leaves alone behaves exactly as the driver's own statement does.
 */
package com.jaltenor.fabric.common.jdbc.delegates;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Forwards every Statement call to the wrapped statement; subclasses override what they change.
 */
public class StatementDelegate implements Statement {
    /**
     * Set once by the constructor and never reassigned. Subclasses call it directly when an
     * override still needs the driver's behaviour.
     */
    protected final Statement delegate;

    /**
     * No null check is made here, so a null statement is accepted and each later call then throws
     * NullPointerException.
     */
    public StatementDelegate(Statement delegate) {
        this.delegate = delegate;
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        delegate.addBatch(sql);
    }

    @Override
    public void cancel() throws SQLException {
        delegate.cancel();
    }

    @Override
    public void clearBatch() throws SQLException {
        delegate.clearBatch();
    }

    @Override
    public void clearWarnings() throws SQLException {
        delegate.clearWarnings();
    }

    /**
     * Closes the wrapped statement, which under JDBC also closes its current result set; the
     * wrapper holds nothing else to release.
     */
    @Override
    public void close() throws SQLException {
        delegate.close();
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        delegate.closeOnCompletion();
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        return delegate.execute(sql);
    }

    /**
     * Under JDBC the int array names generated-key columns by index and the String array below
     * names them by name. The single int is Statement.RETURN_GENERATED_KEYS or NO_GENERATED_KEYS.
     * All of these are passed on as given.
     */
    @Override
    public boolean execute(String sql, int[] arg1) throws SQLException {
        return delegate.execute(sql, arg1);
    }

    @Override
    public boolean execute(String sql, String[] arg1) throws SQLException {
        return delegate.execute(sql, arg1);
    }

    @Override
    public boolean execute(String sql, int arg1) throws SQLException {
        return delegate.execute(sql, arg1);
    }

    @Override
    public int[] executeBatch() throws SQLException {
        return delegate.executeBatch();
    }

    /**
     * The result set comes from the wrapped statement and is not wrapped here, and the same holds
     * for getResultSet and getGeneratedKeys. A subclass that must see or alter rows has to
     * override all three.
     */
    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        return delegate.executeQuery(sql);
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        return delegate.executeUpdate(sql);
    }

    @Override
    public int executeUpdate(String sql, int[] arg1) throws SQLException {
        return delegate.executeUpdate(sql, arg1);
    }

    @Override
    public int executeUpdate(String sql, String[] arg1) throws SQLException {
        return delegate.executeUpdate(sql, arg1);
    }

    @Override
    public int executeUpdate(String sql, int arg1) throws SQLException {
        return delegate.executeUpdate(sql, arg1);
    }

    /**
     * Returns the wrapped statement's own connection, not any wrapper this statement may have been
     * obtained through.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return delegate.getConnection();
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return delegate.getFetchDirection();
    }

    @Override
    public int getFetchSize() throws SQLException {
        return delegate.getFetchSize();
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        return delegate.getGeneratedKeys();
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        return delegate.getMaxFieldSize();
    }

    @Override
    public int getMaxRows() throws SQLException {
        return delegate.getMaxRows();
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        return delegate.getMoreResults();
    }

    /**
     * The value is one of Statement.CLOSE_CURRENT_RESULT, KEEP_CURRENT_RESULT or
     * CLOSE_ALL_RESULTS.
     */
    @Override
    public boolean getMoreResults(int value) throws SQLException {
        return delegate.getMoreResults(value);
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        return delegate.getQueryTimeout();
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        return delegate.getResultSet();
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        return delegate.getResultSetConcurrency();
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        return delegate.getResultSetHoldability();
    }

    @Override
    public int getResultSetType() throws SQLException {
        return delegate.getResultSetType();
    }

    @Override
    public int getUpdateCount() throws SQLException {
        return delegate.getUpdateCount();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return delegate.getWarnings();
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        return delegate.isCloseOnCompletion();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return delegate.isClosed();
    }

    @Override
    public boolean isPoolable() throws SQLException {
        return delegate.isPoolable();
    }

    /**
     * Only the wrapped statement is asked, so this object's own class plays no part in the answer.
     */
    @Override
    public boolean isWrapperFor(Class<?> type) throws SQLException {
        return delegate.isWrapperFor(type);
    }

    @Override
    public void setCursorName(String sql) throws SQLException {
        delegate.setCursorName(sql);
    }

    @Override
    public void setEscapeProcessing(boolean arg0) throws SQLException {
        delegate.setEscapeProcessing(arg0);
    }

    @Override
    public void setFetchDirection(int value) throws SQLException {
        delegate.setFetchDirection(value);
    }

    @Override
    public void setFetchSize(int value) throws SQLException {
        delegate.setFetchSize(value);
    }

    @Override
    public void setMaxFieldSize(int value) throws SQLException {
        delegate.setMaxFieldSize(value);
    }

    @Override
    public void setMaxRows(int value) throws SQLException {
        delegate.setMaxRows(value);
    }

    @Override
    public void setPoolable(boolean arg0) throws SQLException {
        delegate.setPoolable(arg0);
    }

    /**
     * The timeout is in seconds, and zero means no limit, as it also does for setMaxRows and
     * setMaxFieldSize.
     */
    @Override
    public void setQueryTimeout(int value) throws SQLException {
        delegate.setQueryTimeout(value);
    }

    /**
     * Returns whatever the wrapped statement unwraps to; this wrapper itself is never considered
     * as a candidate.
     */
    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        return delegate.unwrap(type);
    }
}
