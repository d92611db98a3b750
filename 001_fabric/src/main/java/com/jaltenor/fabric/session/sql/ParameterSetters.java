/*
 * Lets an implementing class supply only set and the rest of PreparedStatement, while these
 * defaults turn each typed setter into one call with the value boxed. The index is passed through
 * unchanged, so any range check or type conversion is left to set.
 */
package com.jaltenor.fabric.session.sql;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A prepared statement that keeps its parameters by index: the plain-value setters all store their
 * value through {@link #set(int, Object)}.
 */
public interface ParameterSetters extends PreparedStatement {

    /**
     * Keeps the value of the 1-based parameter.
     */
    void set(int parameterIndex, Object value) throws SQLException;

    /**
     * The primitive is autoboxed, so setBoolean(1, true) stores Boolean.TRUE at parameter 1.
     */
    @Override
    default void setBoolean(int parameterIndex, boolean x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    default void setByte(int parameterIndex, byte x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    default void setShort(int parameterIndex, short x) throws SQLException {
        set(parameterIndex, x);
    }

    /**
     * setInt(2, 5) stores an Integer, not a Long, so set sees the Java type of the setter that was
     * called.
     */
    @Override
    default void setInt(int parameterIndex, int x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    default void setLong(int parameterIndex, long x) throws SQLException {
        set(parameterIndex, x);
    }

    /**
     * A float stays a Float here; it is not widened to Double.
     */
    @Override
    default void setFloat(int parameterIndex, float x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    default void setDouble(int parameterIndex, double x) throws SQLException {
        set(parameterIndex, x);
    }

    /**
     * The calendar is not passed on; set receives only the Time value.
     */
    @Override
    default void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    default void setTime(int parameterIndex, Time x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    default void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    default void setDate(int parameterIndex, Date x) throws SQLException {
        set(parameterIndex, x);
    }

    /**
     * Both setNull overloads store plain null, so the SQL type and the type name are not kept.
     */
    @Override
    default void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        set(parameterIndex, null);
    }

    @Override
    default void setNull(int parameterIndex, int sqlType) throws SQLException {
        set(parameterIndex, null);
    }

    @Override
    default void setObject(int parameterIndex, Object x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    default void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    default void setString(int parameterIndex, String x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    default void setBytes(int parameterIndex, byte[] x) throws SQLException {
        set(parameterIndex, x);
    }

    /**
     * As with the other calendar overloads, only the timestamp reaches set.
     */
    @Override
    default void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    default void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        set(parameterIndex, x);
    }

    /**
     * Stored the same way as setString; nothing in the stored value marks it as
     * national-character.
     */
    @Override
    default void setNString(int parameterIndex, String x) throws SQLException {
        set(parameterIndex, x);
    }
}
