package com.jaltenor.fabric.common.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * A Clob held in memory as a String. Positions are 1-based, as in JDBC.
 */
public class ClobString implements Clob {
    private String value;

    private ClobString(String value) {
        this.value = value;
    }

    public static Clob wrap(String value) {
        return new ClobString(value);
    }

    @Override
    public long length() {
        return value.length();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        int from = index(pos);
        return value.substring(from, Math.min(value.length(), from + length));
    }

    @Override
    public Reader getCharacterStream() {
        return new StringReader(value);
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new StringReader(getSubString(pos, (int) length));
    }

    @Override
    public InputStream getAsciiStream() {
        return new ByteArrayInputStream(value.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public long position(String searchstr, long start) throws SQLException {
        int i = value.indexOf(searchstr, index(start));
        return i < 0 ? -1 : i + 1;
    }

    @Override
    public long position(Clob searchstr, long start) throws SQLException {
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        return setString(pos, str, 0, str.length());
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        int from = (int) pos - 1;
        if (from < 0 || from > value.length()) {
            throw new SQLException("Position out of range: " + pos);
        }
        String part = str.substring(offset, offset + len);
        value = value.substring(0, from) + part + value.substring(Math.min(value.length(), from + len));
        return len;
    }

    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw new SQLException("Streams are not supported on a String clob");
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
        throw new SQLException("Streams are not supported on a String clob");
    }

    @Override
    public void truncate(long len) {
        value = value.substring(0, (int) Math.min(len, value.length()));
    }

    @Override
    public void free() {
        value = "";
    }

    @Override
    public String toString() {
        return value;
    }

    private int index(long pos) throws SQLException {
        if (pos < 1 || pos > value.length() + 1) {
            throw new SQLException("Position out of range: " + pos);
        }
        return (int) pos - 1;
    }
}
