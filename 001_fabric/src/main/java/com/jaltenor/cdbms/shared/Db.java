package com.jaltenor.cdbms.shared;

import java.sql.SQLException;

/**
 * A database interface as user code sees it: run a statement, or fetch rows.
 */
public interface Db {

    /**
     * Runs a statement with positional parameters.
     */
    void execute(String sql, Object... params) throws SQLException;

    /**
     * Runs a query with positional parameters; the rows must be closed.
     */
    Rows fetch(String sql, Object... params) throws SQLException;

    /**
     * The rows of a query.
     */
    interface Rows extends AutoCloseable {

        /**
         * The first column of the first row, or null when there is no row.
         */
        Object firstValue() throws SQLException;

        @Override
        void close() throws SQLException;
    }
}
