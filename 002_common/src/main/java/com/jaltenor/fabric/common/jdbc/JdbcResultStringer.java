/*
 * Renders a JDBC result set as a pipe-delimited text table written as UTF-8 to an output stream.
 * Column widths come from the column labels and from sampling up to the first READ_AHEAD rows. The
 * sampled rows are cached by ReadAheadResultSet, so they can be replayed for output without
 * re-querying, and rows past the cache are streamed straight from the driver. Nested values (SQL
 * arrays, Java arrays, collections, maps) are rendered recursively, and binary values show only
 * their length.
 */
package com.jaltenor.fabric.common.jdbc;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.delegates.ResultSetDelegate;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class JdbcResultStringer {

    /**
     * Number of leading rows sampled for column widths and held in memory for replay. It bounds
     * both the width scan and the cache size.
     */
    private static final int READ_AHEAD = 200;
    private static final String RTL_START = "\u202a";
    private static final String RTL_END = "\u202c";

    /**
     * Closes the given result set when done. header must run before reset and data, because header
     * is what fills the read-ahead cache. With zero columns the rows are counted directly on rs
     * and the count is always printed.
     */
    static void out(OutputStream out, ResultSet resultSet, boolean showRowCount, int maxColWidth) throws SQLException, IOException {
        try (ResultSet rs = resultSet) {
            ReadAheadResultSet readAhead = new ReadAheadResultSet(rs);
            int[] colWidth = header(out, readAhead, maxColWidth);
            int count = 0;

            if (colWidth == null) {
                out(out, "No columns ");
                while (rs.next()) {
                    count++;
                }
                showRowCount = true;
            } else {
                readAhead.reset();
                count = data(out, readAhead, colWidth, maxColWidth);
            }

            if (showRowCount) {
                out(out, String.format("(%d %s)", count, count == 1 ? "row" : "rows"));
                outln(out);
            }
        }
    }

    /**
     * Returns the number of rows printed. Widths may still grow here for rows beyond the sampled
     * ones, capped at maxColWidth, but the header has already been written with the earlier
     * widths.
     */
    private static int data(OutputStream out, ResultSet resultSet, int[] colWidth, int maxColWidth) throws SQLException, IOException {
        int count = 0;

        while (resultSet.next()) {
            count++;
            out(out, "|");
            for (int i = 0; i < colWidth.length; i++) {
                String value = stringIt(resultSet.getObject(i + 1));
                int len = value.length();
                // A value longer than maxColWidth is still written in full. Only the stored width
                // is capped, so later padding uses at most maxColWidth. For example, with a cap of
                // 10, a 15-character value prints all 15 characters and the width becomes 10.
                if (len > colWidth[i]) {
                    colWidth[i] = Math.min(len, maxColWidth);
                }
                outValue(out, value, colWidth[i]);
                out(out, "|");
            }
            outln(out);
        }
        outln(out);

        return count;
    }

    /**
     * Normalises containers step by step: SQL Array becomes its Java array, which becomes a
     * Stream, as does a Collection. Streams are then joined as [a,b] and maps as {k=v}, each
     * element rendered recursively through Util.rte inside the lambda. Anything else, including
     * null, goes through String.valueOf.
     */
    private static String stringIt(Object object) throws SQLException {
        if (object instanceof Blob) {
            return bytes(((Blob) object).length());
        }
        if (object instanceof byte[]) {
            return bytes(((byte[]) object).length);
        }
        if (object instanceof Array) {
            object = ((Array) object).getArray();
        }
        if (object instanceof Object[]) {
            object = Stream.of((Object[]) object);
        }
        if (object instanceof Collection<?>) {
            object = ((Collection<?>) object).stream();
        }
        if (object instanceof Stream<?>) {
            return "[" + ((Stream<?>) object).map(t -> Util.rte(() -> stringIt(t))).collect(Collectors.joining(",")) + "]";
        }
        if (object instanceof Map<?, ?>) {
            return "{" + ((Map<?, ?>) object).entrySet().stream().map((entry -> Util.rte(() -> stringIt(entry.getKey()) + "=" + stringIt(entry.getValue())))).collect(Collectors.joining(",")) + "}";
        }
        return String.valueOf(object);
    }

    private static String bytes(long length) {
        return "BYTES[" + length + "]";
    }

    /**
     * Returns null when there are no columns, and then no rows are read. Otherwise it advances the
     * cursor at most READ_AHEAD times, so the cache never overflows. A label wider than the data
     * sets the width even beyond maxColWidth. For example, with data at most 3 characters and the
     * label NAME, the width is 4 and the separator line gets 4 dashes.
     */
    private static int[] header(OutputStream out, ResultSet resultSet, int maxColWidth) throws IOException, SQLException {
        ResultSetMetaData md = resultSet.getMetaData();
        String[] columns = new String[md.getColumnCount()];
        if (columns.length == 0) {
            return null;
        }
        for (int i = 0; i < columns.length; i++) {
            columns[i] = md.getColumnLabel(i + 1);
        }
        int[] colWidth = new int[columns.length];
        for (int rowIndex = 0; rowIndex < READ_AHEAD && resultSet.next(); rowIndex++) {
            for (int i = 0; i < colWidth.length; i++) {
                colWidth[i] = Math.min(maxColWidth, Math.max(colWidth[i], stringIt(resultSet.getObject(i + 1)).length()));
            }
        }
        out(out, "|");
        for (int i = 0; i < colWidth.length; i++) {
            String label = columns[i];
            int width = Math.max(colWidth[i], label.length());
            colWidth[i] = width;
            outValue(out, label, width);
            out(out, "|");
        }
        outln(out);
        out(out, "+");
        for (int width : colWidth) {
            for (int j = 0; j < width; j++) {
                out(out, "-");
            }
            out(out, "+");
        }
        outln(out);

        return colWidth;
    }

    private static void outln(OutputStream out) throws IOException {
        out.write("\n".getBytes());
    }

    private static boolean isRightToLeft(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.HEBREW || block == Character.UnicodeBlock.ARABIC;
    }

    private static boolean containsRightToLeft(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (isRightToLeft(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pads with spaces up to minLen by UTF-16 length. When the value contains Hebrew or Arabic
     * characters, the marker characters go before the value and after the padding, and they are
     * not counted toward the width.
     */
    private static void outValue(OutputStream out, String s, int minLen) throws IOException {
        boolean rtl = containsRightToLeft(s);
        if (rtl) {
            out(out, RTL_START);
        }
        out(out, s);
        for (int i = s.length(); i < minLen; i++) {
            out(out, " ");
        }
        if (rtl) {
            out(out, RTL_END);
        }
    }

    private static void out(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Wraps the driver's result set. State 0 copies each row into rows while advancing. State 1,
     * entered through reset, replays the cache. State 2 delegates to the underlying cursor once
     * the cache is exhausted.
     */
    private static class ReadAheadResultSet extends ResultSetDelegate {
        final Object[][] rows = new Object[READ_AHEAD][];
        private final int cols;
        int position = 0;
        int state = 0;

        ReadAheadResultSet(ResultSet resultSet) throws SQLException {
            super(resultSet);
            cols = resultSet.getMetaData().getColumnCount();
        }

        @Override
        public boolean next() throws SQLException {
            switch (state) {
                case 0:
                    if (super.next()) {
                        rows[position] = new Object[cols];
                        for (int i = 0; i < cols; i++) {
                            rows[position][i] = super.getObject(i + 1);
                        }
                        position++;
                        return true;
                    }
                    return false;
                // Rows never filled stay null, so replay returns false once the cached rows run
                // out when fewer than READ_AHEAD were read. If the cache was full, the case falls
                // through into state 2 and continues with the driver's next unread row.
                case 1:
                    if (++position < READ_AHEAD) {
                        return rows[position] != null;
                    }
                    state = 2;
                case 2:
                    return super.next();
            }
            return false;
        }

        /**
         * Position -1 makes the first replayed next() land on index 0.
         */
        void reset() {
            position = -1;
            state = 1;
        }

        @Override
        public Object getObject(int columnIndex) throws SQLException {
            // During replay, values come from the cache. In the other states they come from the
            // live cursor, whose current row then matches.
            return state == 1 ? rows[position][columnIndex - 1] : super.getObject(columnIndex);
        }
    }

}
