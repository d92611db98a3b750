/*
 * Iterates a JDBC ResultSet as Rows with one-row lookahead: hasNext advances the cursor once and
 * keeps the answer in didNext/hasNext until next consumes it. Column labels are read once at
 * construction to build the row factory, and each row's values are copied with 1-based getObject.
 * The closed flag is shared with the owning result, so reaching the end closes the result set only
 * once.
 */
package com.jaltenor.fabric.common.io.basic;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoCommand;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

class IoJdbcResultSetIterator implements Iterator<IoCommand.Row> {
    private final ResultSet resultSet;
    private final Function<Object[], IoCommand.Row> rowFactory;
    private final int cc;
    private final AtomicBoolean closed;
    private boolean didNext;
    private boolean hasNext;

    IoJdbcResultSetIterator(ResultSet resultSet, AtomicBoolean closed) throws SQLException {
        this.resultSet = resultSet;
        this.closed = closed;
        List<String> cols = new ArrayList<>();
        // A null result set gives zero columns and an empty label list.
        if (resultSet == null) {
            cc = 0;
        } else {
            ResultSetMetaData md = resultSet.getMetaData();
            cc = md.getColumnCount();
            for (int i = 0; i < cc; i++) {
                cols.add(md.getColumnLabel(i + 1));
            }
        }
        this.rowFactory = IoSimpleRow.factory(cols);
    }

    @Override
    public boolean hasNext() {
        return Util.rte(() -> {
            if (!didNext) {
                hasNext = resultSet.next();
                // The result set is closed the first time the cursor runs out, unless it is
                // already marked closed.
                if (!hasNext && !closed.getAndSet(true)) {
                    resultSet.close();
                }
                didNext = true;
            }
            return hasNext;
        });
    }

    @Override
    public IoCommand.Row next() {
        return Util.rte(() -> {
            // next also works without a prior hasNext by advancing the cursor itself; resetting
            // didNext makes the following call move to a new row.
            if (!didNext) {
                hasNext = resultSet.next();
            }
            if (!hasNext) {
                throw new NoSuchElementException();
            }
            didNext = false;
            return rowFactory.apply(values());
        });
    }

    private Object[] values() {
        return Util.rte(() -> {
            Object[] o = new Object[cc];
            for (int i = 0; i < o.length; i++) {
                o[i] = resultSet.getObject(i + 1);
            }
            return o;
        });
    }
}
