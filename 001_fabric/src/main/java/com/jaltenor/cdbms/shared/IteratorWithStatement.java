/*
 * Wraps an iterator over rows produced from a JDBC statement, so a caller can walk the rows and
 * then close the statement with try-with-resources.
 */
package com.jaltenor.cdbms.shared;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

/**
 * Rows read live from a statement; closing it closes the statement.
 */
public class IteratorWithStatement<T> implements Iterator<T>, AutoCloseable {

    private final Statement statement;
    private final Iterator<T> rows;

    public IteratorWithStatement(Statement statement, Iterator<T> rows) {
        this.statement = statement;
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public T next() {
        return rows.next();
    }

    @Override
    public void close() throws SQLException {
        // Closing the statement also closes its current ResultSet, so iteration must end first.
        statement.close();
    }
}
