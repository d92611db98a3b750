package com.jaltenor.cdbms;

import com.jaltenor.cdbms.types.OutputArgs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Base64;

/**
 * Writes a query's result set to the file named by the session's OUTPUT option, as CSV: the
 * options give the delimiter, the quote character (a value holding the delimiter, the quote or a
 * line break is quoted, every value when forceQuote is set), the text of a null, the encoding,
 * the line terminator, a header line of the column labels and whether to append. Appending to a
 * file that already has content writes no header. Binary values are written in Base64.
 */
public class QueryResultToFile {
    private final OutputArgs outputArgs;

    public QueryResultToFile(OutputArgs outputArgs) {
        this.outputArgs = outputArgs;
    }

    /**
     * Writes all rows and returns how many were written. The result set is read to its end but
     * not closed.
     */
    public long writeToFile(ResultSet resultSet) throws IOException, SQLException {
        File file = new File(outputArgs.getFile());
        boolean header = outputArgs.isHeader() && !(outputArgs.isAppend() && file.length() > 0);
        ResultSetMetaData md = resultSet.getMetaData();
        int columns = md.getColumnCount();
        long rows = 0;
        try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, outputArgs.isAppend()),
                Charset.forName(outputArgs.getEncodingName())))) {
            if (header) {
                for (int i = 1; i <= columns; i++) {
                    writeValue(out, i, md.getColumnLabel(i));
                }
                out.write(outputArgs.getLineTerminator());
            }
            while (resultSet.next()) {
                for (int i = 1; i <= columns; i++) {
                    Object value = resultSet.getObject(i);
                    writeValue(out, i, value == null ? null
                            : value instanceof byte[] bytes ? Base64.getEncoder().encodeToString(bytes) : resultSet.getString(i));
                }
                out.write(outputArgs.getLineTerminator());
                rows++;
            }
        }
        return rows;
    }

    private void writeValue(Writer out, int column, String value) throws IOException {
        if (column > 1) {
            out.write(outputArgs.getDelimiterChar());
        }
        if (value == null) {
            out.write(outputArgs.getNullStr());
            return;
        }
        char quote = outputArgs.getQuoteChar();
        if (outputArgs.isForceQuote() || value.indexOf(outputArgs.getDelimiterChar()) >= 0 || value.indexOf(quote) >= 0
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            String q = String.valueOf(quote);
            out.write(q + value.replace(q, q + q) + q);
        } else {
            out.write(value);
        }
    }
}
