/*
 * Defines a query result as iterable Object[] rows with column names, types, an update count and a
 * close hook, together with factories that build one. The of helpers read JDBC result sets and IO
 * results into in-memory lists of rows, and simple pairs those rows with their metadata and an
 * onClose action. Results from rowsAffected carry only an update count and have no JDBC view. The
 * defaults give no columns, no rows, a zero update count and a no-op close.
 */
package com.jaltenor.fabric.session.command.result;

import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoCommand;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.session.sql.FabricResultSet;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A FabricResult is the general result of a query, which might be streamed from.
 */
public interface FabricResult extends Iterable<Object[]>, AutoCloseable {

    /**
     * Shared instances; each one only returns its fixed update count.
     */
    FabricResult ZERO_ROWS_AFFECTED = rowsAffected(0);
    FabricResult ONE_ROW_AFFECTED = rowsAffected(1);

    default String[] columns() {
        return new String[0];
    }

    default Type[] types() {
        return new Type[0];
    }

    default int updateCount() {
        return 0;
    }

    @Override
    default Iterator<Object[]> iterator() {
        return Collections.emptyIterator();
    }

    @Override
    default void close() throws Exception {
        // No-op by default
    }

    /**
     * Wraps this result as a JDBC ResultSet.
     */
    default ResultSet toResultSet() {
        // Wraps this result in FabricResultSet. rowsAffected overrides this to return null, and
        // FabricResultResultSet returns the set it holds.
        return new FabricResultSet(this);
    }

    /**
     * Converts an IO result, with its metadata, into a fabric result.
     *
     * @param rs result set
     * @return fabric result
     */
    static FabricResult fromIoResult(final IoCommand.Result rs) {
        return Util.rte(() -> {
            final Type[] types = rs.types();
            final String[] columns = rs.labels();
            // A result without labels (a statement that returns no rows) answers its rows affected.
            if (columns == null) {
                return rowsAffected(rs.rowsAffected());
            }
            // All rows are read and converted into a list before the result is returned, so the
            // source is fully consumed here.
            final Iterable<Object[]> data = of(rs);
            return simple(columns, types, data);
        });
    }

    /**
     * Converts a JDBC result set, with its metadata, into a fabric result.
     *
     * @param rs result set
     * @return fabric result
     */
    static FabricResult fromResultSet(final ResultSet rs) throws SQLException {
        final ResultSetMetaData meta = rs.getMetaData();
        final String[] columns = new String[meta.getColumnCount()];
        final Type[] types = new Type[meta.getColumnCount()];
        for (int i = 0; i < columns.length; ++i) {
            // JDBC column indexes start at 1, so index i + 1 fills array slot i; with 3 columns,
            // slots 0..2 come from columns 1..3.
            columns[i] = meta.getColumnName(i + 1);
            types[i] = JdbcUtil.javaTypeByTypeID(meta.getColumnType(i + 1));
        }
        final Iterable<Object[]> data = of(rs);
        return simple(columns, types, data);
    }

    /**
     * Converts a JDBC result set, with its metadata, into a fabric result,
     * leaving out the given columns (case-insensitive).
     *
     * @param rs result set
     * @param excludedColumns columns to exclude
     * @return fabric result
     */
    static FabricResult fromResultSet(final ResultSet rs, final String... excludedColumns) throws SQLException {
        // Excluded names are lower-cased once, and each column name is lower-cased before the
        // check, so excluding "ID" drops a column named "id" or "Id".
        final Set<String> excludedSet = Arrays.stream(excludedColumns)
                .map(String::toLowerCase)
                .collect(Collectors.toSet());
        final ResultSetMetaData meta = rs.getMetaData();
        final List<String> columns = new ArrayList<>();
        final List<Type> types = new ArrayList<>();
        for (int i = 0; i < meta.getColumnCount(); ++i) {
            String c = meta.getColumnName(i + 1);
            if (!excludedSet.contains(c.toLowerCase())) {
                columns.add(meta.getColumnName(i + 1));
                types.add(JdbcUtil.javaTypeByTypeID(meta.getColumnType(i + 1)));
            }
        }
        // The row reader applies the same lower-cased set, so each row keeps the same columns, in
        // the same order, as the lists built above.
        final Iterable<Object[]> data = of(rs, excludedSet);
        return simple(columns.toArray(new String[columns.size()]),
                      types.toArray(new Type[types.size()]),
                      data);
    }

    AutoCloseable ON_CLOSE_NO_OP = () -> {
    };

    /**
     * Fabric Result with no on close clause.
     */
    static FabricResult simple(String[] columns, Type[] types, Iterable<Object[]> data) {
        return simple(columns, types, data, ON_CLOSE_NO_OP);
    }

    // Stateless open iterable wrapper
    static FabricResult simple(String[] columns, Type[] types, Iterable<Object[]> data, AutoCloseable onClose) {
        // The rows are not copied: each iterator() call asks data for a new iterator, so whether
        // the result can be iterated twice depends on data; null data yields no rows.
        return new FabricResult() {
            @Override
            public Iterator<Object[]> iterator() {
                return data == null ? Collections.emptyIterator() : data.iterator();
            }

            @Override
            public String[] columns() {
                return columns;
            }

            @Override
            public Type[] types() {
                return types;
            }

            @Override
            public void close() throws Exception {
                // onClose is called directly, so a null onClose makes close throw
                // NullPointerException; the three-argument form passes ON_CLOSE_NO_OP.
                onClose.close();
            }
        };
    }

    /**
     * Single-column result, one row per element of the data.
     *
     * @param name of column
     * @param type of column
     */
    static FabricResult simpleSingleColumn(final String name, final Type type, final Iterable<?> data) {
        // Each element becomes a one-element row, so data ["a", "b"] gives rows {"a"} and {"b"}.
        // data must not be null, because iterator() calls data.iterator() directly.
        return new FabricResult() {
            @Override
            public String[] columns() {
                return new String[]{name};
            }

            @Override
            public Type[] types() {
                return new Type[]{type};
            }

            @Override
            public Iterator<Object[]> iterator() {
                return new Iterator<Object[]>() {
                    private final Iterator<?> i = data.iterator();

                    @Override
                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    @Override
                    public Object[] next() {
                        return new Object[]{i.next()};
                    }
                };
            }
        };
    }

    static FabricResult rowsAffected(final int rowsAffected) {
        // Has no columns and no rows; only updateCount carries information, and toResultSet
        // returns null instead of wrapping this result.
        return new FabricResult() {
            @Override
            public ResultSet toResultSet() {
                return null;
            }

            @Override
            public int updateCount() {
                return rowsAffected;
            }
        };
    }

    static Iterable<Object[]> sortByFirst(final List<Object[]> data) {
        return sortByFirst(data.stream());
    }

    static Iterable<Object[]> sortByFirst(final Stream<Object[]> data) {
        // Elements are compared as lower-cased text from String.valueOf, so a null becomes "null"
        // and numbers sort as strings: 10 comes before 9 because "10" < "9".
        final Comparator<Object[]> compareByFirst = Comparator.comparing((Object[] arr) -> String.valueOf(arr[0]).toLowerCase());
        // Sorting is deferred until iterator() is called on the returned Iterable.
        return () -> data.sorted(compareByFirst).iterator();
    }

    static Iterable<Object[]> sortByFirstThenSecond(final Stream<Object[]> data) {
        final Comparator<Object[]> compareByFirst = Comparator.comparing((Object[] arr) -> String.valueOf(arr[0]).toLowerCase());
        final Comparator<Object[]> compareBySecond = Comparator.comparing((Object[] arr) -> String.valueOf(arr[1]).toLowerCase());
        // Rows with equal first elements are ordered by their second element, using the same
        // case-insensitive text comparison.
        final Comparator<Object[]> compareAll = compareByFirst.thenComparing(compareBySecond);
        return () -> data.sorted(compareAll).iterator();
    }


    static List<Object[]> of(final IoCommand.Result rs) {
        Objects.requireNonNull(rs);

        // The label count fixes the row width; each row is read at indexes 0 to count - 1.
        int columns = Util.rte(() -> rs.labels()).length;

        List<Object[]> rows = new ArrayList<>();
        Iterator<IoCommand.Row> iter = rs.iterator();
        while (iter.hasNext()) {
            final IoCommand.Row row = iter.next();
            final Object r[] = new Object[columns];
            for (int c = 0; c < columns; ++c) {
                r[c] = convert(row.get(c));
            }
            rows.add(r);
        }
        return rows;
    }

    /**
     * Converts IO values to the expected JDBC types.
     */
    static private Object convert(final Object object) {
        // The checks run in order: null stays null, a ByteBuffer is passed to
        // ParamConvertor.toBuffer, and numbers, dates, booleans and collections pass through
        // unchanged. Any other value, including a String, becomes String.valueOf(object).
        if (object == null) {
            return null;
        } else if (object instanceof ByteBuffer) {
            // The bytes between position and limit.
            return ParamConvertor.toBuffer(object);
        } else if (object instanceof Number
                || object instanceof Date
                || object instanceof Boolean
                || object instanceof Collection) {
            return object;
        } else {
            return String.valueOf(object);
        }
    }

    /**
     * JDBC ResultSet
     */
    static List<Object[]> of(final ResultSet rs) throws SQLException {
        Objects.requireNonNull(rs);

        final ResultSetMetaData md = rs.getMetaData();
        final int columns = md.getColumnCount();
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            final Object[] r = new Object[columns];
            // Reads columns 1..n into slots 0..n-1, keeping the JDBC order and each column's
            // object as returned by getObject.
            for (int c = 1; c <= columns; ++c) {
                r[c -1] = rs.getObject(c);
            }
            rows.add(r);
        }
        return rows;
    }

    /**
     * JDBC ResultSet
     */
    static List<Object[]> of(final ResultSet rs, final Set<String> excludedSet) throws SQLException {
        Objects.requireNonNull(rs);

        final ResultSetMetaData metaData = rs.getMetaData();
        final int columns = metaData.getColumnCount();
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            final List<Object> r = new ArrayList<>();
            for (int c = 1; c <= columns; ++c) {
                // Only the column name is lower-cased here, so excludedSet must already hold
                // lower-case names, as the varargs fromResultSet provides.
                if (!excludedSet.contains(metaData.getColumnName(c).toLowerCase())) {
                    r.add(rs.getObject(c));
                }
            }
            rows.add(r.toArray(new Object[r.size()]));
        }
        return rows;
    }

}
