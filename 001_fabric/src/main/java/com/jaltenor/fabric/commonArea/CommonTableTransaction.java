package com.jaltenor.fabric.commonArea;

import java.sql.SQLException;

/**
 * A transaction on one common (reference) table. Its changes are published to the other nodes on
 * commit; a snapshot transaction replaces the table's content.
 */
public interface CommonTableTransaction extends AutoCloseable {
    String getTransactionId();

    /**
     * True for a local transaction: applied on this node only, not published.
     */
    boolean isLocal();

    /**
     * Turns the transaction into a snapshot of the whole table.
     */
    void convertToSnapshot();

    void execute(String sql) throws SQLException;

    void executePrepared(String sql, Object[] params) throws SQLException;

    void commit() throws SQLException;

    void rollback() throws SQLException;

    void rollback(String reason) throws SQLException;

    @Override
    void close();
}
