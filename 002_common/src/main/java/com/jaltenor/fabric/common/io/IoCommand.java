/*
 * Command contract. A session hands out Statements, executing one yields a Result that iterates
 * Rows, and each Row is a map from label to value. Result's readers firstRow, firstValue and
 * forEach close the result themselves once they finish, including when iteration or the action
 * throws.
 */
package com.jaltenor.fabric.common.io;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.basic.IoSimpleRow;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

public interface IoCommand extends AutoCloseable {

    Statement statement() throws Exception;

    Statement prepareStatement(String command) throws Exception;

    interface Statement extends AutoCloseable {
        Result execute(Object... params) throws Exception;

        default void batch(Object... params) throws Exception {
            throw new UnsupportedOperationException();
        }

        default void setFetchSize(int fetchSize) {
            // noop
        }

        @Override
        default void close() throws Exception {
            // noop
        }
    }


    interface Row extends Map<String, Object> {
        /**
         * Returns the value of the map's first entry in iteration order, which is the first column
         * only when the implementing map keeps column order. An empty row gives null.
         */
        default Object first() {
            Iterator<Entry<String, Object>> fields = entrySet().iterator();
            return fields.hasNext() ? fields.next().getValue() : null;
        }
    }

    interface Result extends AutoCloseable, Iterable<Row> {

        /**
         * -1 means the affected-row count is not known.
         */
        default int rowsAffected() throws Exception {
            return -1;
        }

        @Override
        default void close() throws Exception {
            // noop
        }

        /**
         *
         * @return labels of the result columns, or null if not available
         * @throws Exception on failure
         */
        default String[] labels() throws Exception {
            return null;
        }

        /**
         *
         * @return types per label, or null if not available
         * @throws Exception on failure
         */
        default Type[] types() throws Exception {
            return null;
        }


        @Override
        default Iterator<Row> iterator() {
            return Collections.emptyIterator();
        }

        default Object firstValue() {
            return firstRow().first();
        }

        /**
         * Reads at most one row and then closes the result, even if iteration throws. With no rows
         * it returns the shared EMPTY_ROW instead of null.
         */
        default Row firstRow() {
            try {
                Iterator<Row> rows = iterator();
                return rows.hasNext() ? rows.next() : EMPTY_ROW;
            } finally {
                Util.safeClose(this);
            }
        }

        /**
         * Overrides Iterable.forEach so the result is closed after the last row or after the
         * action throws.
         */
        @Override
        default void forEach(Consumer<? super Row> action) {
            try {
                for (Row r : this) {

                    action.accept(r);
                }
            } finally {
                Util.safeClose(this);
            }
        }
    }

    /**
     * One empty row, with no values and no labels, shared by every firstRow call on an empty
     * result.
     */
    IoCommand.Row EMPTY_ROW = new IoSimpleRow(new Object[0], Collections.emptyMap());

}
