/*
 * Guards one shared JDBC connection by making each forwarded Connection method synchronized on
 * this wrapper before calling the ConnectionDelegate forwarder. The lock is held only for a single
 * call, so a sequence such as setAutoCommit(false), several statements and commit can still
 * interleave with other threads' calls; a caller needing the whole sequence can synchronize on
 * this object, which is the same monitor the methods use. Objects the calls return, such as
 * statements, metadata and savepoints, are not wrapped and are used outside the lock. unwrap and
 * isWrapperFor are inherited unsynchronized.
 */
package com.jaltenor.cdbms.shared.jdbc.delegates;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection that several threads share: every call runs under this object's lock, so calls
 * from different threads never interleave on the wrapped connection.
 */
public class SynchronizedConnection extends ConnectionDelegate {

    /**
     * Each SynchronizedConnection has its own monitor; wrapping the same connection in two of
     * these gives two locks that do not exclude each other.
     */
    public SynchronizedConnection(Connection delegate) {
        super(delegate);
    }

    /**
     * The wrapped connection.
     */
    public Connection underlyingConnection() {
        // Reads the final field without taking the lock; calls made directly on the returned
        // connection bypass this wrapper's lock entirely.
        return delegate;
    }

    /**
     * Only the creation of the statement is serialized; executing it and reading its results
     * happen on the returned driver object with no lock from this class.
     */
    @Override
    public synchronized Statement createStatement() throws SQLException {
        return super.createStatement();
    }

    @Override
    public synchronized PreparedStatement prepareStatement(String sql) throws SQLException {
        return super.prepareStatement(sql);
    }

    @Override
    public synchronized CallableStatement prepareCall(String sql) throws SQLException {
        return super.prepareCall(sql);
    }

    @Override
    public synchronized String nativeSQL(String sql) throws SQLException {
        return super.nativeSQL(sql);
    }

    /**
     * Auto-commit is one setting for the whole connection, so a thread changing it changes it for
     * every thread sharing this wrapper.
     */
    @Override
    public synchronized void setAutoCommit(boolean autoCommit) throws SQLException {
        super.setAutoCommit(autoCommit);
    }

    @Override
    public synchronized boolean getAutoCommit() throws SQLException {
        return super.getAutoCommit();
    }

    /**
     * The transaction belongs to the connection, not the thread, so work other threads did on this
     * connection since the last commit is committed or rolled back along with it.
     */
    @Override
    public synchronized void commit() throws SQLException {
        super.commit();
    }

    @Override
    public synchronized void rollback() throws SQLException {
        super.rollback();
    }

    /**
     * close waits for any call in progress on this wrapper to return before closing the wrapped
     * connection.
     */
    @Override
    public synchronized void close() throws SQLException {
        super.close();
    }

    @Override
    public synchronized boolean isClosed() throws SQLException {
        return super.isClosed();
    }

    /**
     * The DatabaseMetaData is returned unwrapped, so its own queries run without this lock.
     */
    @Override
    public synchronized DatabaseMetaData getMetaData() throws SQLException {
        return super.getMetaData();
    }

    @Override
    public synchronized void setReadOnly(boolean readOnly) throws SQLException {
        super.setReadOnly(readOnly);
    }

    @Override
    public synchronized boolean isReadOnly() throws SQLException {
        return super.isReadOnly();
    }

    @Override
    public synchronized void setCatalog(String catalog) throws SQLException {
        super.setCatalog(catalog);
    }

    @Override
    public synchronized String getCatalog() throws SQLException {
        return super.getCatalog();
    }

    @Override
    public synchronized void setTransactionIsolation(int level) throws SQLException {
        super.setTransactionIsolation(level);
    }

    @Override
    public synchronized int getTransactionIsolation() throws SQLException {
        return super.getTransactionIsolation();
    }

    @Override
    public synchronized SQLWarning getWarnings() throws SQLException {
        return super.getWarnings();
    }

    @Override
    public synchronized void clearWarnings() throws SQLException {
        super.clearWarnings();
    }

    @Override
    public synchronized Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return super.createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public synchronized PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return super.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public synchronized CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return super.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public synchronized Map<String, Class<?>> getTypeMap() throws SQLException {
        return super.getTypeMap();
    }

    @Override
    public synchronized void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        super.setTypeMap(map);
    }

    @Override
    public synchronized void setHoldability(int holdability) throws SQLException {
        super.setHoldability(holdability);
    }

    @Override
    public synchronized int getHoldability() throws SQLException {
        return super.getHoldability();
    }

    @Override
    public synchronized Savepoint setSavepoint() throws SQLException {
        return super.setSavepoint();
    }

    /**
     * A savepoint set by one thread can be rolled back or released by another; the lock only stops
     * the two calls from overlapping.
     */
    @Override
    public synchronized Savepoint setSavepoint(String name) throws SQLException {
        return super.setSavepoint(name);
    }

    @Override
    public synchronized void rollback(Savepoint savepoint) throws SQLException {
        super.rollback(savepoint);
    }

    @Override
    public synchronized void releaseSavepoint(Savepoint savepoint) throws SQLException {
        super.releaseSavepoint(savepoint);
    }

    @Override
    public synchronized Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return super.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public synchronized PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return super.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public synchronized CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return super.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /**
     * getGeneratedKeys is later called on the returned statement, outside this lock.
     */
    @Override
    public synchronized PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return super.prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public synchronized PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return super.prepareStatement(sql, columnIndexes);
    }

    @Override
    public synchronized PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return super.prepareStatement(sql, columnNames);
    }

    @Override
    public synchronized Clob createClob() throws SQLException {
        return super.createClob();
    }

    @Override
    public synchronized Blob createBlob() throws SQLException {
        return super.createBlob();
    }

    @Override
    public synchronized NClob createNClob() throws SQLException {
        return super.createNClob();
    }

    @Override
    public synchronized SQLXML createSQLXML() throws SQLException {
        return super.createSQLXML();
    }

    /**
     * isValid must first get the lock, so while another thread holds it the check can wait longer
     * than its timeout, which applies only once the lock is held.
     */
    @Override
    public synchronized boolean isValid(int timeout) throws SQLException {
        return super.isValid(timeout);
    }

    @Override
    public synchronized void setClientInfo(String name, String value) throws SQLClientInfoException {
        super.setClientInfo(name, value);
    }

    @Override
    public synchronized void setClientInfo(Properties properties) throws SQLClientInfoException {
        super.setClientInfo(properties);
    }

    @Override
    public synchronized String getClientInfo(String name) throws SQLException {
        return super.getClientInfo(name);
    }

    @Override
    public synchronized Properties getClientInfo() throws SQLException {
        return super.getClientInfo();
    }

    /**
     * Like the LOB factories, createArrayOf and createStruct only serialize creation; filling or
     * reading the returned objects is not guarded.
     */
    @Override
    public synchronized Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return super.createArrayOf(typeName, elements);
    }

    @Override
    public synchronized Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return super.createStruct(typeName, attributes);
    }

    @Override
    public synchronized void setSchema(String schema) throws SQLException {
        super.setSchema(schema);
    }

    @Override
    public synchronized String getSchema() throws SQLException {
        return super.getSchema();
    }

    /**
     * abort is synchronized like the rest, so it cannot start while another thread is inside a
     * call on this wrapper and waits for that call to return.
     */
    @Override
    public synchronized void abort(Executor executor) throws SQLException {
        super.abort(executor);
    }

    /**
     * The timeout set here bounds the wrapped connection's operations, not the time a caller waits
     * for this wrapper's lock.
     */
    @Override
    public synchronized void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        super.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public synchronized int getNetworkTimeout() throws SQLException {
        return super.getNetworkTimeout();
    }
}
