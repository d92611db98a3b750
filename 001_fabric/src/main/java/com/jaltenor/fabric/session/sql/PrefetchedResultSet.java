/*
 * Reads every row of a JDBC result set into memory and returns a SimpleResultSet built from column
 * names, column types and the buffered rows. The source is closed once everything has been read.
 * Rows are kept as a singly linked chain of arrays, and an Iterable walks that chain.
 */
package com.jaltenor.fabric.session.sql;

import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.common.jdbc.SimpleResultSet;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class PrefetchedResultSet {

    // fetch all rows and close the source result set
    public static ResultSet buffer(ResultSet rs) throws SQLException {
        // Try-with-resources closes the source even if reading fails. Arguments are evaluated left
        // to right, so the metadata is read before data consumes every row.
        try (ResultSet closableRS = rs) {
            return new SimpleResultSet(PrefetchedResultSet.cols(closableRS), PrefetchedResultSet.types(closableRS), PrefetchedResultSet.data(closableRS));
        }
    }

    private PrefetchedResultSet() {}


    // rows are chained: each row holds its column values followed by a link to the next row;
    // the returned first row is an empty head
    private static Object[] fetch(ResultSet rs) throws SQLException {
        int colsCount = rs.getMetaData().getColumnCount();
        // The extra slot at index colsCount holds the link. Example with 2 columns and 3 rows:
        // head[2] points to r1, r1[2] to r2, r2[2] to r3, and r3[2] is null. With no rows, head[2]
        // stays null.
        Object[] firstRow = new Object[colsCount + 1];
        Object[] prevRow = firstRow;
        while (rs.next()) {
            Object[] row = new Object[colsCount + 1];
            for (int i = 0; i < colsCount; ++i) {
                row[i] = rs.getObject(i + 1);
            }
            prevRow[colsCount] = row;
            prevRow = row;
        }
        return firstRow;
    }

    // iterate over fetched rows
    private static Iterable<Object[]> data(ResultSet rs) throws SQLException {
        Object[] firstRow = fetch(rs);

        // Each iterator starts again from the head, so the Iterable can be traversed more than
        // once. Every returned row still carries the link in its last slot.
        return () -> new Iterator<Object[]>() {

            Object[] currentRow = firstRow;

            @Override
            public boolean hasNext() {
                // The last slot is the link to the next row, so null marks the end of the chain.
                return currentRow[currentRow.length - 1] != null;
            }

            @Override
            public Object[] next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                currentRow = (Object[]) currentRow[currentRow.length - 1];
                return currentRow;
            }
        };
    }

    private static Type[] types(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Type[] columnTypes = new Type[md.getColumnCount()];
        for (int i = 0; i < columnTypes.length; i++) {
            // JDBC column indexes start at 1, so column i of the array reads metadata column i +
            // 1.
            columnTypes[i] = JdbcUtil.javaTypeByTypeID(md.getColumnType(i + 1));
        }
        return columnTypes;
    }

    private static String[] cols(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        String[] columnNames = new String[md.getColumnCount()];
        for (int i = 0; i < columnNames.length; i++) {
            columnNames[i] = md.getColumnName(i + 1);
        }
        return columnNames;
    }
}
