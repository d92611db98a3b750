/*
 * Immutable in-memory result that is either an update count with no columns, or labeled, typed
 * rows built lazily from an iterable of value arrays as the caller iterates.
 */
package com.jaltenor.fabric.common.io.basic;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoCommand;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.Function;

public class IoSimpleResultSet implements IoCommand.Result {

    private final int rowsAffected;
    private final String[] labels;
    private final Type[] types;
    private final Iterable<Object[]> data;

    /**
     * Shared update-count results. Their null labels mean they yield no rows, and
     * IoSafeSessionFactory does not track them for closing.
     */
    public static final IoCommand.Result ONE_ROW_AFFECTED = new IoSimpleResultSet(1);
    public static final IoCommand.Result ZERO_ROWS_AFFECTED = new IoSimpleResultSet(0);

    public IoSimpleResultSet(int rowsAffected) {
        this(rowsAffected, null, null, null);
    }

    public IoSimpleResultSet(String[] labels, Type[] types, Iterable<Object[]> data) {
        // Row-carrying results built this way report -1 rows affected.
        this(-1, labels, types, data);
    }

    public IoSimpleResultSet(int rowsAffected, String[] labels, Type[] types, Iterable<Object[]> data) {
        this.rowsAffected = rowsAffected;
        this.labels = labels;
        this.types = types;
        this.data = Util.def(data, Collections.emptyList());
    }

    @Override
    public int rowsAffected() {
        return rowsAffected;
    }

    @Override
    public String[] labels() {
        return labels;
    }

    @Override
    public Type[] types() {
        return types;
    }

    @Override
    public Iterator<IoCommand.Row> iterator() {
        // Without labels there are no columns to key by, so no rows are produced even if data
        // holds arrays.
        if (labels == null)
            return Collections.emptyIterator();
        // One factory per iteration, so every row of this pass shares the key map built from the
        // labels. Each value array is wrapped as a row only when next() reaches it.
        final Function<Object[], IoCommand.Row> factory = IoSimpleRow.factory(Arrays.asList(labels));
        return new Iterator<IoCommand.Row>() {

            final Iterator<Object[]> i = data.iterator();

            @Override
            public boolean hasNext() {
                return i.hasNext();
            }

            @Override
            public IoCommand.Row next() {
                return factory.apply(i.next());
            }
        };
    }
}
