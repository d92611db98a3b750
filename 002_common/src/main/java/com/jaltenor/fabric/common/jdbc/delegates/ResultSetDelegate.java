/*
 * Wraps one JDBC ResultSet and passes every interface method to it with the same arguments. It
 * returns the wrapped set's result and lets its SQLException propagate untouched. The wrapper
 * keeps no state besides the wrapped reference, so cursor position, pending row updates, warnings
 * and the closed flag all live in the wrapped set. Behaviour changes come from subclassing and
 * overriding single methods; the rest keep the wrapped set's behaviour. Label and index overloads
 * forward separately, so an override usually has to cover both forms.
 */
package com.jaltenor.fabric.common.jdbc.delegates;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Forwards every ResultSet call to the wrapped result set; subclasses override what they change.
 */
public class ResultSetDelegate implements ResultSet {
    /**
     * Set once by the constructor and read by every method. A null is not rejected, so the wrapper
     * is built but each forwarded call then throws NullPointerException.
     */
    private final ResultSet delegate;

    /**
     * Stores the reference as given, without opening, copying or checking it. The caller's result
     * set and this wrapper therefore share one cursor: calling next on either moves what both see.
     */
    public ResultSetDelegate(ResultSet delegate) {
        this.delegate = delegate;
    }

    /**
     * The row number is passed unchanged, so the wrapped set applies the JDBC meaning. For
     * example, 1 is the first row, -1 the last row, and 0 places the cursor before the first row.
     */
    @Override
    public boolean absolute(int row) throws SQLException {
        return delegate.absolute(row);
    }

    /**
     * Leaves the shared cursor past the last row, where there is no current row. Any getter called
     * next is reported as an SQLException by the wrapped set.
     */
    @Override
    public void afterLast() throws SQLException {
        delegate.afterLast();
    }

    @Override
    public void beforeFirst() throws SQLException {
        delegate.beforeFirst();
    }

    /**
     * Discards values set through the update methods on the current row. Those values are held by
     * the wrapped set, not here, so nothing in this wrapper needs resetting.
     */
    @Override
    public void cancelRowUpdates() throws SQLException {
        delegate.cancelRowUpdates();
    }

    /**
     * Clearing here clears the wrapped set's warning chain, so getWarnings below, and any other
     * holder of the wrapped set, sees it empty.
     */
    @Override
    public void clearWarnings() throws SQLException {
        delegate.clearWarnings();
    }

    /**
     * Closes the wrapped set itself, not just this wrapper. Afterwards isClosed reports true from
     * that same object, and other code still holding the wrapped set can no longer read from it.
     */
    @Override
    public void close() throws SQLException {
        delegate.close();
    }

    /**
     * Deletes the current row through the wrapped set; rowDeleted below then answers from the
     * wrapped set as well.
     */
    @Override
    public void deleteRow() throws SQLException {
        delegate.deleteRow();
    }

    /**
     * Only answers lookups made by callers. The label overloads in this class do not call it and
     * go straight to the wrapped set, so overriding it to remap labels leaves getString(String)
     * and the other label getters unchanged.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        return delegate.findColumn(columnLabel);
    }

    @Override
    public boolean first() throws SQLException {
        return delegate.first();
    }

    /**
     * First of many label/index pairs: the String form names a column by its label, the int form
     * by its 1-based position. Each reaches its own wrapped method, so a subclass altering one
     * column's value must override both forms.
     */
    @Override
    public Array getArray(String columnLabel) throws SQLException {
        return delegate.getArray(columnLabel);
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        return delegate.getArray(columnIndex);
    }

    /**
     * The returned stream comes from the wrapped set unwrapped. Under JDBC it should be read fully
     * before another column is fetched or the cursor moves, because those steps may close it.
     */
    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return delegate.getAsciiStream(columnLabel);
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        return delegate.getAsciiStream(columnIndex);
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return delegate.getBigDecimal(columnLabel);
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return delegate.getBigDecimal(columnIndex);
    }

    /**
     * arg1 is the scale and is passed unchanged, so any rounding to that many decimal places is
     * done by the wrapped set. The int-index form below behaves the same.
     */
    @Override
    public BigDecimal getBigDecimal(String columnLabel, int arg1) throws SQLException {
        return delegate.getBigDecimal(columnLabel, arg1);
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex, int arg1) throws SQLException {
        return delegate.getBigDecimal(columnIndex, arg1);
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return delegate.getBinaryStream(columnLabel);
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        return delegate.getBinaryStream(columnIndex);
    }

    /**
     * The Blob is the wrapped set's own object, not a wrapper, so reading it bypasses any override
     * in a subclass of this class.
     */
    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        return delegate.getBlob(columnLabel);
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        return delegate.getBlob(columnIndex);
    }

    /**
     * Primitive getters such as this one cannot return null. For SQL NULL the wrapped set returns
     * false, 0 or 0.0, and only wasNull at the end tells that apart from a stored value.
     */
    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return delegate.getBoolean(columnLabel);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        return delegate.getBoolean(columnIndex);
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return delegate.getByte(columnLabel);
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        return delegate.getByte(columnIndex);
    }

    /**
     * For SQL NULL the wrapped set returns null rather than an empty array. The array is handed
     * back without copying here.
     */
    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return delegate.getBytes(columnLabel);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        return delegate.getBytes(columnIndex);
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return delegate.getCharacterStream(columnLabel);
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        return delegate.getCharacterStream(columnIndex);
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        return delegate.getClob(columnLabel);
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        return delegate.getClob(columnIndex);
    }

    /**
     * Returns the wrapped set's ResultSet.CONCUR_ constant. The update methods further down only
     * succeed when it reports the updatable mode.
     */
    @Override
    public int getConcurrency() throws SQLException {
        return delegate.getConcurrency();
    }

    @Override
    public String getCursorName() throws SQLException {
        return delegate.getCursorName();
    }

    /**
     * Without a Calendar, the wrapped set builds the Date in the JVM's default time zone.
     */
    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return delegate.getDate(columnLabel);
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        return delegate.getDate(columnIndex);
    }

    /**
     * arg1 is passed unchanged. When the column stores no zone of its own, the wrapped set uses
     * the Calendar's time zone to build the value.
     */
    @Override
    public Date getDate(String columnLabel, Calendar arg1) throws SQLException {
        return delegate.getDate(columnLabel, arg1);
    }

    @Override
    public Date getDate(int columnIndex, Calendar arg1) throws SQLException {
        return delegate.getDate(columnIndex, arg1);
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return delegate.getDouble(columnLabel);
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        return delegate.getDouble(columnIndex);
    }

    /**
     * Fetch direction and size are hints held by the wrapped set. These getters read back whatever
     * it holds, including values set through setFetchDirection and setFetchSize below.
     */
    @Override
    public int getFetchDirection() throws SQLException {
        return delegate.getFetchDirection();
    }

    @Override
    public int getFetchSize() throws SQLException {
        return delegate.getFetchSize();
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return delegate.getFloat(columnLabel);
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        return delegate.getFloat(columnIndex);
    }

    /**
     * Reports the wrapped set's holdability constant, which says whether it stays open across a
     * commit.
     */
    @Override
    public int getHoldability() throws SQLException {
        return delegate.getHoldability();
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return delegate.getInt(columnLabel);
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        return delegate.getInt(columnIndex);
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return delegate.getLong(columnLabel);
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        return delegate.getLong(columnIndex);
    }

    /**
     * Returned exactly as the wrapped set gives it, without passing through
     * ResultSetMetaDataDelegate. A subclass that renames columns or changes their types must
     * override this so the metadata matches its getters.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return delegate.getMetaData();
    }

    /**
     * The N-prefixed getters read national character columns. They are kept separate from
     * getCharacterStream and getString, so overriding one family leaves the other untouched.
     */
    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return delegate.getNCharacterStream(columnLabel);
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return delegate.getNCharacterStream(columnIndex);
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        return delegate.getNClob(columnLabel);
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        return delegate.getNClob(columnIndex);
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        return delegate.getNString(columnLabel);
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        return delegate.getNString(columnIndex);
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return delegate.getObject(columnLabel);
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        return delegate.getObject(columnIndex);
    }

    /**
     * The conversion to type is done entirely by the wrapped set. A type it cannot produce fails
     * there with an SQLException.
     */
    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return delegate.getObject(columnLabel, type);
    }

    /**
     * The type map arg1 is handed over as given, and the wrapped set uses it to map user-defined
     * SQL types to Java classes.
     */
    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> arg1) throws SQLException {
        return delegate.getObject(columnLabel, arg1);
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        return delegate.getObject(columnIndex, type);
    }

    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> arg1) throws SQLException {
        return delegate.getObject(columnIndex, arg1);
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        return delegate.getRef(columnLabel);
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        return delegate.getRef(columnIndex);
    }

    /**
     * The wrapped set returns 0 when there is no current row, for example before the first call to
     * next or after the last row.
     */
    @Override
    public int getRow() throws SQLException {
        return delegate.getRow();
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        return delegate.getRowId(columnLabel);
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        return delegate.getRowId(columnIndex);
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        return delegate.getSQLXML(columnLabel);
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        return delegate.getSQLXML(columnIndex);
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return delegate.getShort(columnLabel);
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        return delegate.getShort(columnIndex);
    }

    /**
     * Returns the wrapped set's Statement without wrapping it. Under JDBC this is null for result
     * sets not produced by a Statement, such as those returned by DatabaseMetaData calls.
     */
    @Override
    public Statement getStatement() throws SQLException {
        return delegate.getStatement();
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        return delegate.getString(columnLabel);
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        return delegate.getString(columnIndex);
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return delegate.getTime(columnLabel);
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        return delegate.getTime(columnIndex);
    }

    /**
     * Same time-zone rule as the Calendar forms of getDate: arg1 is forwarded unchanged for the
     * wrapped set to use.
     */
    @Override
    public Time getTime(String columnLabel, Calendar arg1) throws SQLException {
        return delegate.getTime(columnLabel, arg1);
    }

    @Override
    public Time getTime(int columnIndex, Calendar arg1) throws SQLException {
        return delegate.getTime(columnIndex, arg1);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return delegate.getTimestamp(columnLabel);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return delegate.getTimestamp(columnIndex);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar arg1) throws SQLException {
        return delegate.getTimestamp(columnLabel, arg1);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar arg1) throws SQLException {
        return delegate.getTimestamp(columnIndex, arg1);
    }

    /**
     * When the wrapped set reports TYPE_FORWARD_ONLY, scrolling calls such as absolute, previous,
     * first and last fail in the wrapped set with an SQLException.
     */
    @Override
    public int getType() throws SQLException {
        return delegate.getType();
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException {
        return delegate.getURL(columnLabel);
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {
        return delegate.getURL(columnIndex);
    }

    /**
     * ResultSet still declares this deprecated method, so it must be implemented. It forwards like
     * the rest.
     */
    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return delegate.getUnicodeStream(columnLabel);
    }

    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        return delegate.getUnicodeStream(columnIndex);
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return delegate.getWarnings();
    }

    /**
     * Writes the values set after moveToInsertRow as a new row. moveToCurrentRow then returns the
     * cursor to where it was, and the wrapped set enforces this order.
     */
    @Override
    public void insertRow() throws SQLException {
        delegate.insertRow();
    }

    /**
     * The isBeforeFirst, isAfterLast, isFirst and isLast checks all describe the shared cursor, so
     * they reflect moves made through either reference.
     */
    @Override
    public boolean isAfterLast() throws SQLException {
        return delegate.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        return delegate.isBeforeFirst();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return delegate.isClosed();
    }

    @Override
    public boolean isFirst() throws SQLException {
        return delegate.isFirst();
    }

    @Override
    public boolean isLast() throws SQLException {
        return delegate.isLast();
    }

    /**
     * Answered wholly by the wrapped set, so this wrapper's own class plays no part. unwrap below
     * likewise returns whatever the wrapped set yields, which gives callers access to its driver
     * types through the wrapper.
     */
    @Override
    public boolean isWrapperFor(Class<?> type) throws SQLException {
        return delegate.isWrapperFor(type);
    }

    @Override
    public boolean last() throws SQLException {
        return delegate.last();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        delegate.moveToCurrentRow();
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        delegate.moveToInsertRow();
    }

    /**
     * Each call advances the shared cursor. The first call moves to row 1, and false means no rows
     * remain, which ends read loops exactly as on the wrapped set.
     */
    @Override
    public boolean next() throws SQLException {
        return delegate.next();
    }

    @Override
    public boolean previous() throws SQLException {
        return delegate.previous();
    }

    /**
     * Reloads the current row's values in the wrapped set, replacing what the getters return for
     * that row.
     */
    @Override
    public void refreshRow() throws SQLException {
        delegate.refreshRow();
    }

    /**
     * The offset is relative to the current row. For example, from row 5, relative(-2) lands on
     * row 3, and relative(0) keeps the cursor in place.
     */
    @Override
    public boolean relative(int rows) throws SQLException {
        return delegate.relative(rows);
    }

    /**
     * rowDeleted, rowInserted and rowUpdated report on changes made through the wrapped set,
     * including changes made via this wrapper's update calls.
     */
    @Override
    public boolean rowDeleted() throws SQLException {
        return delegate.rowDeleted();
    }

    @Override
    public boolean rowInserted() throws SQLException {
        return delegate.rowInserted();
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        return delegate.rowUpdated();
    }

    /**
     * Only a hint to the wrapped set. A value it does not accept is rejected there with an
     * SQLException.
     */
    @Override
    public void setFetchDirection(int direction) throws SQLException {
        delegate.setFetchDirection(direction);
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        delegate.setFetchSize(rows);
    }

    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        return delegate.unwrap(type);
    }

    /**
     * The update methods start here. Each writes a value into the wrapped set's current row or
     * insert row, and nothing is stored until updateRow or insertRow runs.
     */
    @Override
    public void updateArray(String columnLabel, Array arg1) throws SQLException {
        delegate.updateArray(columnLabel, arg1);
    }

    @Override
    public void updateArray(int columnIndex, Array arg1) throws SQLException {
        delegate.updateArray(columnIndex, arg1);
    }

    /**
     * Without a length argument, the wrapped set reads the stream to its end.
     */
    @Override
    public void updateAsciiStream(String columnLabel, InputStream arg1) throws SQLException {
        delegate.updateAsciiStream(columnLabel, arg1);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream arg1) throws SQLException {
        delegate.updateAsciiStream(columnIndex, arg1);
    }

    /**
     * The int and long length overloads each forward to the matching wrapped method, with no
     * conversion between them.
     */
    @Override
    public void updateAsciiStream(String columnLabel, InputStream arg1, int arg2) throws SQLException {
        delegate.updateAsciiStream(columnLabel, arg1, arg2);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream arg1, long arg2) throws SQLException {
        delegate.updateAsciiStream(columnLabel, arg1, arg2);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream arg1, int arg2) throws SQLException {
        delegate.updateAsciiStream(columnIndex, arg1, arg2);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream arg1, long arg2) throws SQLException {
        delegate.updateAsciiStream(columnIndex, arg1, arg2);
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal arg1) throws SQLException {
        delegate.updateBigDecimal(columnLabel, arg1);
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal arg1) throws SQLException {
        delegate.updateBigDecimal(columnIndex, arg1);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream arg1) throws SQLException {
        delegate.updateBinaryStream(columnLabel, arg1);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream arg1) throws SQLException {
        delegate.updateBinaryStream(columnIndex, arg1);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream arg1, int arg2) throws SQLException {
        delegate.updateBinaryStream(columnLabel, arg1, arg2);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream arg1, long arg2) throws SQLException {
        delegate.updateBinaryStream(columnLabel, arg1, arg2);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream arg1, int arg2) throws SQLException {
        delegate.updateBinaryStream(columnIndex, arg1, arg2);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream arg1, long arg2) throws SQLException {
        delegate.updateBinaryStream(columnIndex, arg1, arg2);
    }

    /**
     * The InputStream and Blob forms are separate overloads, so a subclass must override both to
     * intercept every Blob write.
     */
    @Override
    public void updateBlob(String columnLabel, InputStream arg1) throws SQLException {
        delegate.updateBlob(columnLabel, arg1);
    }

    @Override
    public void updateBlob(String columnLabel, Blob arg1) throws SQLException {
        delegate.updateBlob(columnLabel, arg1);
    }

    @Override
    public void updateBlob(int columnIndex, InputStream arg1) throws SQLException {
        delegate.updateBlob(columnIndex, arg1);
    }

    @Override
    public void updateBlob(int columnIndex, Blob arg1) throws SQLException {
        delegate.updateBlob(columnIndex, arg1);
    }

    @Override
    public void updateBlob(String columnLabel, InputStream arg1, long arg2) throws SQLException {
        delegate.updateBlob(columnLabel, arg1, arg2);
    }

    @Override
    public void updateBlob(int columnIndex, InputStream arg1, long arg2) throws SQLException {
        delegate.updateBlob(columnIndex, arg1, arg2);
    }

    /**
     * Primitive update methods cannot carry SQL NULL. updateNull below is the way to clear such a
     * column.
     */
    @Override
    public void updateBoolean(String columnLabel, boolean arg1) throws SQLException {
        delegate.updateBoolean(columnLabel, arg1);
    }

    @Override
    public void updateBoolean(int columnIndex, boolean arg1) throws SQLException {
        delegate.updateBoolean(columnIndex, arg1);
    }

    @Override
    public void updateByte(String columnLabel, byte arg1) throws SQLException {
        delegate.updateByte(columnLabel, arg1);
    }

    @Override
    public void updateByte(int columnIndex, byte arg1) throws SQLException {
        delegate.updateByte(columnIndex, arg1);
    }

    @Override
    public void updateBytes(String columnLabel, byte[] arg1) throws SQLException {
        delegate.updateBytes(columnLabel, arg1);
    }

    @Override
    public void updateBytes(int columnIndex, byte[] arg1) throws SQLException {
        delegate.updateBytes(columnIndex, arg1);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader arg1) throws SQLException {
        delegate.updateCharacterStream(columnLabel, arg1);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader arg1) throws SQLException {
        delegate.updateCharacterStream(columnIndex, arg1);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader arg1, int arg2) throws SQLException {
        delegate.updateCharacterStream(columnLabel, arg1, arg2);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader arg1, long arg2) throws SQLException {
        delegate.updateCharacterStream(columnLabel, arg1, arg2);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader arg1, int arg2) throws SQLException {
        delegate.updateCharacterStream(columnIndex, arg1, arg2);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader arg1, long arg2) throws SQLException {
        delegate.updateCharacterStream(columnIndex, arg1, arg2);
    }

    @Override
    public void updateClob(String columnLabel, Reader arg1) throws SQLException {
        delegate.updateClob(columnLabel, arg1);
    }

    @Override
    public void updateClob(String columnLabel, Clob arg1) throws SQLException {
        delegate.updateClob(columnLabel, arg1);
    }

    @Override
    public void updateClob(int columnIndex, Reader arg1) throws SQLException {
        delegate.updateClob(columnIndex, arg1);
    }

    @Override
    public void updateClob(int columnIndex, Clob arg1) throws SQLException {
        delegate.updateClob(columnIndex, arg1);
    }

    @Override
    public void updateClob(String columnLabel, Reader arg1, long arg2) throws SQLException {
        delegate.updateClob(columnLabel, arg1, arg2);
    }

    @Override
    public void updateClob(int columnIndex, Reader arg1, long arg2) throws SQLException {
        delegate.updateClob(columnIndex, arg1, arg2);
    }

    @Override
    public void updateDate(String columnLabel, Date arg1) throws SQLException {
        delegate.updateDate(columnLabel, arg1);
    }

    @Override
    public void updateDate(int columnIndex, Date arg1) throws SQLException {
        delegate.updateDate(columnIndex, arg1);
    }

    @Override
    public void updateDouble(String columnLabel, double arg1) throws SQLException {
        delegate.updateDouble(columnLabel, arg1);
    }

    @Override
    public void updateDouble(int columnIndex, double arg1) throws SQLException {
        delegate.updateDouble(columnIndex, arg1);
    }

    @Override
    public void updateFloat(String columnLabel, float arg1) throws SQLException {
        delegate.updateFloat(columnLabel, arg1);
    }

    @Override
    public void updateFloat(int columnIndex, float arg1) throws SQLException {
        delegate.updateFloat(columnIndex, arg1);
    }

    @Override
    public void updateInt(String columnLabel, int arg1) throws SQLException {
        delegate.updateInt(columnLabel, arg1);
    }

    @Override
    public void updateInt(int columnIndex, int arg1) throws SQLException {
        delegate.updateInt(columnIndex, arg1);
    }

    @Override
    public void updateLong(String columnLabel, long arg1) throws SQLException {
        delegate.updateLong(columnLabel, arg1);
    }

    @Override
    public void updateLong(int columnIndex, long arg1) throws SQLException {
        delegate.updateLong(columnIndex, arg1);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader arg1) throws SQLException {
        delegate.updateNCharacterStream(columnLabel, arg1);
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader arg1) throws SQLException {
        delegate.updateNCharacterStream(columnIndex, arg1);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader arg1, long arg2) throws SQLException {
        delegate.updateNCharacterStream(columnLabel, arg1, arg2);
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader arg1, long arg2) throws SQLException {
        delegate.updateNCharacterStream(columnIndex, arg1, arg2);
    }

    @Override
    public void updateNClob(String columnLabel, Reader arg1) throws SQLException {
        delegate.updateNClob(columnLabel, arg1);
    }

    @Override
    public void updateNClob(String columnLabel, NClob arg1) throws SQLException {
        delegate.updateNClob(columnLabel, arg1);
    }

    @Override
    public void updateNClob(int columnIndex, Reader arg1) throws SQLException {
        delegate.updateNClob(columnIndex, arg1);
    }

    @Override
    public void updateNClob(int columnIndex, NClob arg1) throws SQLException {
        delegate.updateNClob(columnIndex, arg1);
    }

    @Override
    public void updateNClob(String columnLabel, Reader arg1, long arg2) throws SQLException {
        delegate.updateNClob(columnLabel, arg1, arg2);
    }

    @Override
    public void updateNClob(int columnIndex, Reader arg1, long arg2) throws SQLException {
        delegate.updateNClob(columnIndex, arg1, arg2);
    }

    @Override
    public void updateNString(String columnLabel, String arg1) throws SQLException {
        delegate.updateNString(columnLabel, arg1);
    }

    @Override
    public void updateNString(int columnIndex, String arg1) throws SQLException {
        delegate.updateNString(columnIndex, arg1);
    }

    /**
     * Marks the column as SQL NULL in the pending row held by the wrapped set.
     */
    @Override
    public void updateNull(String columnLabel) throws SQLException {
        delegate.updateNull(columnLabel);
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException {
        delegate.updateNull(columnIndex);
    }

    @Override
    public void updateObject(String columnLabel, Object arg1) throws SQLException {
        delegate.updateObject(columnLabel, arg1);
    }

    @Override
    public void updateObject(int columnIndex, Object arg1) throws SQLException {
        delegate.updateObject(columnIndex, arg1);
    }

    /**
     * arg2 is passed unchanged. The wrapped set reads it as a scale for decimal types and as a
     * length for stream or reader values.
     */
    @Override
    public void updateObject(String columnLabel, Object arg1, int arg2) throws SQLException {
        delegate.updateObject(columnLabel, arg1, arg2);
    }

    @Override
    public void updateObject(int columnIndex, Object arg1, int arg2) throws SQLException {
        delegate.updateObject(columnIndex, arg1, arg2);
    }

    @Override
    public void updateRef(String columnLabel, Ref arg1) throws SQLException {
        delegate.updateRef(columnLabel, arg1);
    }

    @Override
    public void updateRef(int columnIndex, Ref arg1) throws SQLException {
        delegate.updateRef(columnIndex, arg1);
    }

    /**
     * Stores the current row's pending values in the database via the wrapped set. This is not
     * valid while the cursor is on the insert row; insertRow is used there.
     */
    @Override
    public void updateRow() throws SQLException {
        delegate.updateRow();
    }

    @Override
    public void updateRowId(String columnLabel, RowId arg1) throws SQLException {
        delegate.updateRowId(columnLabel, arg1);
    }

    @Override
    public void updateRowId(int columnIndex, RowId arg1) throws SQLException {
        delegate.updateRowId(columnIndex, arg1);
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML arg1) throws SQLException {
        delegate.updateSQLXML(columnLabel, arg1);
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML arg1) throws SQLException {
        delegate.updateSQLXML(columnIndex, arg1);
    }

    @Override
    public void updateShort(String columnLabel, short arg1) throws SQLException {
        delegate.updateShort(columnLabel, arg1);
    }

    @Override
    public void updateShort(int columnIndex, short arg1) throws SQLException {
        delegate.updateShort(columnIndex, arg1);
    }

    @Override
    public void updateString(String columnLabel, String arg1) throws SQLException {
        delegate.updateString(columnLabel, arg1);
    }

    /**
     * A null arg1 is passed through, and the wrapped set's driver decides how to store it.
     */
    @Override
    public void updateString(int columnIndex, String arg1) throws SQLException {
        delegate.updateString(columnIndex, arg1);
    }

    @Override
    public void updateTime(String columnLabel, Time arg1) throws SQLException {
        delegate.updateTime(columnLabel, arg1);
    }

    @Override
    public void updateTime(int columnIndex, Time arg1) throws SQLException {
        delegate.updateTime(columnIndex, arg1);
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp arg1) throws SQLException {
        delegate.updateTimestamp(columnLabel, arg1);
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp arg1) throws SQLException {
        delegate.updateTimestamp(columnIndex, arg1);
    }

    /**
     * Reports on the most recent getter call made on the wrapped set. A subclass getter that
     * returns a value without calling the wrapped getter leaves this describing an earlier column.
     */
    @Override
    public boolean wasNull() throws SQLException {
        return delegate.wasNull();
    }
}
