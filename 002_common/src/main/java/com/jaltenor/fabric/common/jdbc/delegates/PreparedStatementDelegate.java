/*
 * Wraps a JDBC PreparedStatement so that every call declared here goes straight to the wrapped
 * statement, with the same arguments and the same return value. The constructor gives one object
 * to the StatementDelegate parent and also keeps it in a field typed as PreparedStatement, so the
 * calls made here need no casts. Beyond that reference this class keeps no state. Results,
 * including ResultSet and metadata objects, come back unwrapped, and SQLExceptions propagate
 * untouched. A subclass changes behaviour by overriding single methods and calling super or the
 * field.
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
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Forwards every PreparedStatement call to the wrapped statement; subclasses override what they change.
 */
public class PreparedStatementDelegate extends StatementDelegate implements PreparedStatement {
    /**
     * Subclasses read this to reach the real statement directly. Because it is final, the target
     * cannot change after construction, so each forwarded call hits the same driver object.
     */
    protected final PreparedStatement delegate;

    /**
     * Java requires super(delegate) to run first, so this field is still null while the parent
     * constructor runs. Any overridden method called from there would see no target yet.
     */
    public PreparedStatementDelegate(PreparedStatement delegate) {
        super(delegate);
        this.delegate = delegate;
    }

    /**
     * Adds the parameters currently set on the wrapped statement to its own batch. A subclass that
     * intercepts set calls but does not forward them would leave those values out of the batch.
     */
    @Override
    public void addBatch() throws SQLException {
        delegate.addBatch();
    }

    /**
     * Only the wrapped statement's parameter values are reset. Anything a subclass has recorded on
     * its own while forwarding is left as it is.
     */
    @Override
    public void clearParameters() throws SQLException {
        delegate.clearParameters();
    }

    /**
     * Returns the wrapped statement's flag unchanged. Under JDBC this is true when the first
     * result is a ResultSet and false when it is an update count or there is no result.
     */
    @Override
    public boolean execute() throws SQLException {
        return delegate.execute();
    }

    /**
     * The ResultSet is the driver's own object and is not wrapped. Its getStatement() therefore
     * points to the wrapped statement, not to this delegate.
     */
    @Override
    public ResultSet executeQuery() throws SQLException {
        return delegate.executeQuery();
    }

    /**
     * Passes back the driver's row count as is. Under JDBC this is 0 for statements that return
     * nothing, such as DDL.
     */
    @Override
    public int executeUpdate() throws SQLException {
        return delegate.executeUpdate();
    }

    /**
     * Describes the columns of the query's result. JDBC lets a driver return null here when it
     * cannot tell before execution, and that null reaches the caller unchanged.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return delegate.getMetaData();
    }

    /**
     * Describes the statement's parameters, whose indexes run from 1 upward as in every set method
     * below.
     */
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return delegate.getParameterMetaData();
    }

    @Override
    public void setArray(int parameterIndex, Array arg1) throws SQLException {
        delegate.setArray(parameterIndex, arg1);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream arg1) throws SQLException {
        delegate.setAsciiStream(parameterIndex, arg1);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream arg1, int arg2) throws SQLException {
        // The int length and long length versions each call the matching version on the wrapped
        // statement. The driver therefore sees the same signature the caller used, and the length
        // is not checked here.
        delegate.setAsciiStream(parameterIndex, arg1, arg2);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream arg1, long arg2) throws SQLException {
        delegate.setAsciiStream(parameterIndex, arg1, arg2);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal arg1) throws SQLException {
        delegate.setBigDecimal(parameterIndex, arg1);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream arg1) throws SQLException {
        delegate.setBinaryStream(parameterIndex, arg1);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream arg1, int arg2) throws SQLException {
        delegate.setBinaryStream(parameterIndex, arg1, arg2);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream arg1, long arg2) throws SQLException {
        delegate.setBinaryStream(parameterIndex, arg1, arg2);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream arg1) throws SQLException {
        delegate.setBlob(parameterIndex, arg1);
    }

    @Override
    public void setBlob(int parameterIndex, Blob arg1) throws SQLException {
        delegate.setBlob(parameterIndex, arg1);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream arg1, long arg2) throws SQLException {
        delegate.setBlob(parameterIndex, arg1, arg2);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean arg1) throws SQLException {
        delegate.setBoolean(parameterIndex, arg1);
    }

    @Override
    public void setByte(int parameterIndex, byte arg1) throws SQLException {
        delegate.setByte(parameterIndex, arg1);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] arg1) throws SQLException {
        delegate.setBytes(parameterIndex, arg1);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader arg1) throws SQLException {
        delegate.setCharacterStream(parameterIndex, arg1);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader arg1, int arg2) throws SQLException {
        delegate.setCharacterStream(parameterIndex, arg1, arg2);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader arg1, long arg2) throws SQLException {
        delegate.setCharacterStream(parameterIndex, arg1, arg2);
    }

    @Override
    public void setClob(int parameterIndex, Reader arg1) throws SQLException {
        delegate.setClob(parameterIndex, arg1);
    }

    @Override
    public void setClob(int parameterIndex, Clob arg1) throws SQLException {
        delegate.setClob(parameterIndex, arg1);
    }

    @Override
    public void setClob(int parameterIndex, Reader arg1, long arg2) throws SQLException {
        delegate.setClob(parameterIndex, arg1, arg2);
    }

    @Override
    public void setDate(int parameterIndex, Date arg1) throws SQLException {
        delegate.setDate(parameterIndex, arg1);
    }

    /**
     * The Calendar goes through unchanged, so the driver uses its time zone when it converts the
     * date. Example: a Calendar for UTC means the date is read as a UTC midnight rather than in
     * the JVM default zone.
     */
    @Override
    public void setDate(int parameterIndex, Date arg1, Calendar arg2) throws SQLException {
        delegate.setDate(parameterIndex, arg1, arg2);
    }

    @Override
    public void setDouble(int parameterIndex, double arg1) throws SQLException {
        delegate.setDouble(parameterIndex, arg1);
    }

    @Override
    public void setFloat(int parameterIndex, float arg1) throws SQLException {
        delegate.setFloat(parameterIndex, arg1);
    }

    @Override
    public void setInt(int parameterIndex, int arg1) throws SQLException {
        delegate.setInt(parameterIndex, arg1);
    }

    @Override
    public void setLong(int parameterIndex, long arg1) throws SQLException {
        delegate.setLong(parameterIndex, arg1);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader arg1) throws SQLException {
        delegate.setNCharacterStream(parameterIndex, arg1);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader arg1, long arg2) throws SQLException {
        delegate.setNCharacterStream(parameterIndex, arg1, arg2);
    }

    @Override
    public void setNClob(int parameterIndex, Reader arg1) throws SQLException {
        delegate.setNClob(parameterIndex, arg1);
    }

    @Override
    public void setNClob(int parameterIndex, NClob arg1) throws SQLException {
        delegate.setNClob(parameterIndex, arg1);
    }

    @Override
    public void setNClob(int parameterIndex, Reader arg1, long arg2) throws SQLException {
        delegate.setNClob(parameterIndex, arg1, arg2);
    }

    @Override
    public void setNString(int parameterIndex, String arg1) throws SQLException {
        delegate.setNString(parameterIndex, arg1);
    }

    /**
     * Here arg1 is a java.sql.Types code, for example Types.VARCHAR, and it is handed on as is for
     * the driver to interpret.
     */
    @Override
    public void setNull(int parameterIndex, int arg1) throws SQLException {
        delegate.setNull(parameterIndex, arg1);
    }

    /**
     * Here arg2 is the SQL type name that JDBC uses for user-defined and REF parameters. It is
     * handed on together with the Types code.
     */
    @Override
    public void setNull(int parameterIndex, int arg1, String arg2) throws SQLException {
        delegate.setNull(parameterIndex, arg1, arg2);
    }

    @Override
    public void setObject(int parameterIndex, Object arg1) throws SQLException {
        delegate.setObject(parameterIndex, arg1);
    }

    @Override
    public void setObject(int parameterIndex, Object arg1, int arg2) throws SQLException {
        delegate.setObject(parameterIndex, arg1, arg2);
    }

    /**
     * Here arg2 is the target java.sql.Types code and arg3 is the scale. Example: Types.DECIMAL
     * with scale 2 asks the driver to store a BigDecimal of 3.14159 with two digits after the
     * point.
     */
    @Override
    public void setObject(int parameterIndex, Object arg1, int arg2, int arg3) throws SQLException {
        delegate.setObject(parameterIndex, arg1, arg2, arg3);
    }

    @Override
    public void setRef(int parameterIndex, Ref arg1) throws SQLException {
        delegate.setRef(parameterIndex, arg1);
    }

    @Override
    public void setRowId(int parameterIndex, RowId arg1) throws SQLException {
        delegate.setRowId(parameterIndex, arg1);
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML arg1) throws SQLException {
        delegate.setSQLXML(parameterIndex, arg1);
    }

    @Override
    public void setShort(int parameterIndex, short arg1) throws SQLException {
        delegate.setShort(parameterIndex, arg1);
    }

    @Override
    public void setString(int parameterIndex, String arg1) throws SQLException {
        delegate.setString(parameterIndex, arg1);
    }

    @Override
    public void setTime(int parameterIndex, Time arg1) throws SQLException {
        delegate.setTime(parameterIndex, arg1);
    }

    /**
     * As with setDate, the Calendar's time zone is left for the driver to apply.
     */
    @Override
    public void setTime(int parameterIndex, Time arg1, Calendar arg2) throws SQLException {
        delegate.setTime(parameterIndex, arg1, arg2);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp arg1) throws SQLException {
        delegate.setTimestamp(parameterIndex, arg1);
    }

    /**
     * As with setDate, the Calendar's time zone is left for the driver to apply.
     */
    @Override
    public void setTimestamp(int parameterIndex, Timestamp arg1, Calendar arg2) throws SQLException {
        delegate.setTimestamp(parameterIndex, arg1, arg2);
    }

    @Override
    public void setURL(int parameterIndex, URL arg1) throws SQLException {
        delegate.setURL(parameterIndex, arg1);
    }

    /**
     * setUnicodeStream is deprecated in the JDBC API. It is still forwarded unchanged, so a driver
     * that does not support it may throw SQLFeatureNotSupportedException to the caller.
     */
    @Override
    public void setUnicodeStream(int parameterIndex, InputStream arg1, int arg2) throws SQLException {
        delegate.setUnicodeStream(parameterIndex, arg1, arg2);
    }
}
