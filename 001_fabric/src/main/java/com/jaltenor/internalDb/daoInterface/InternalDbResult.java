package com.jaltenor.internalDb.daoInterface;

import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoCommand;

import java.lang.reflect.Type;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * The result of a system DB statement: wraps an {@link IoCommand.Result} and offers its rows as
 * {@link InternalDbRow}s with typed getters. Closing it throws no checked exception.
 */
public class InternalDbResult implements IoCommand.Result {
    private final IoCommand.Result result;

    public InternalDbResult(IoCommand.Result result) {
        this.result = result;
    }

    /**
     * The number of rows changed, or a negative value when the statement returns rows.
     */
    @Override
    public int rowsAffected() {
        return Util.rte(result::rowsAffected);
    }

    @Override
    public String[] labels() throws Exception {
        return result.labels();
    }

    @Override
    public Type[] types() throws Exception {
        return result.types();
    }

    @Override
    public Iterator<IoCommand.Row> iterator() {
        return result.iterator();
    }

    public Stream<InternalDbRow> stream() {
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator(), Spliterator.ORDERED), false)
                .map(InternalDbRow::new);
    }

    /**
     * The first row, or empty when there is none. The result is closed afterwards, as with
     * {@link IoCommand.Result#firstRow()}.
     */
    public Optional<InternalDbRow> first() {
        try {
            Iterator<IoCommand.Row> rows = iterator();
            return rows.hasNext() ? Optional.of(new InternalDbRow(rows.next())) : Optional.empty();
        } finally {
            close();
        }
    }

    @Override
    public void close() {
        Util.rte(result::close);
    }

    /**
     * One row of a system DB result, by column name, with typed getters. A null value stays null
     * for the object getters.
     */
    public static class InternalDbRow extends AbstractMap<String, Object> implements IoCommand.Row {
        private final Map<String, Object> row;

        public InternalDbRow(Map<String, Object> row) {
            this.row = row;
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            return row.entrySet();
        }

        @Override
        public Object get(Object column) {
            return row.get(column);
        }

        /**
         * The value as text, or null.
         */
        public String getValue(String column) {
            Object v = row.get(column);
            return v == null ? null : ParamConvertor.toString(v);
        }

        /**
         * The value as text, or null.
         */
        public String getString(String column) {
            return getValue(column);
        }

        /**
         * The value as a number; null gives 0.
         */
        public long getLong(String column) {
            return ParamConvertor.toInteger(row.get(column));
        }

        public long getLong(String column, long defaultValue) {
            Object v = row.get(column);
            return v == null ? defaultValue : ParamConvertor.toInteger(v);
        }

        public int getInt(String column) {
            return (int) ParamConvertor.toInteger(row.get(column));
        }

        public boolean getBoolean(String column) {
            return ParamConvertor.toBool(row.get(column));
        }

        /**
         * The elements of a collection value as strings, or null when the value is null. A set
         * stored as JSON array text is parsed.
         */
        public Set<String> getSet(String column) {
            Object v = row.get(column);
            if (v == null) {
                return null;
            }
            if (v instanceof String text && text.trim().startsWith("[")) {
                v = Json.get().fromJson(text, List.class);
            }
            Set<String> s = new LinkedHashSet<>();
            ParamConvertor.toIterable(v).forEach(e -> s.add(ParamConvertor.toString(e)));
            return s;
        }

        /**
         * The value as bytes, as {@link ParamConvertor#toBuffer(Object, boolean)} converts it.
         */
        public byte[] getBytes(String column, boolean numbersAreBytes) {
            return ParamConvertor.toBuffer(row.get(column), numbersAreBytes);
        }

        /**
         * The value of the column at the 1-based position as an instant, or null.
         */
        public Instant getTimeInstant(int index) {
            Iterator<Object> values = row.values().iterator();
            Object v = null;
            for (int i = 0; i < index && values.hasNext(); i++) {
                v = values.next();
            }
            return v == null ? null : ParamConvertor.toDate(v).toInstant();
        }
    }

    /**
     * Helpers for building statement parameters.
     */
    public static class Utils {

        private Utils() {
        }

        /**
         * A new mutable set of the values.
         */
        public static Set<String> set(String... values) {
            return new HashSet<>(Arrays.asList(values));
        }
    }
}
