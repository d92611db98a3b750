/*
 * Holds an open JDBC ResultSet together with an update count and an extra resource to close, and
 * exposes its rows only through toResultSet. columns, types and iterator throw
 * IllegalStateException, so rows cannot be read through the FabricResult interface itself. Closing
 * passes alsoClose to Util.safeClose, then closes the result set.
 */
package com.jaltenor.fabric.session.command.result;

import com.jaltenor.fabric.common.Util;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.util.Iterator;

/**
 * A Fabric Result which wraps a jdbc ResultSet, with a few extra options for auxiliary information like update counts.
 */
public class FabricResultResultSet implements FabricResult {

    private final ResultSet resultSet;
    private final int updateCount;
    private final AutoCloseable alsoClose;

    public FabricResultResultSet(final ResultSet resultSet, final int updateCount, final AutoCloseable alsoClose) {
        this.resultSet = resultSet;
        this.updateCount = updateCount;
        this.alsoClose = alsoClose;
    }

    @Override
    public String[] columns() {
        throw new IllegalStateException();
    }

    @Override
    public Type[] types() {
        throw new IllegalStateException();
    }

    @Override
    public int updateCount() {
        return updateCount;
    }

    @Override
    public void close() throws Exception {
        Util.safeClose(alsoClose);
        resultSet.close();
    }

    @Override
    public Iterator<Object[]> iterator() {
        throw new IllegalStateException();
    }

    @Override
    public ResultSet toResultSet() {
        // Returns the same held ResultSet on every call, so closing it through this view also
        // closes it for this result.
        return resultSet;
    }
}
