package com.jaltenor.fabric.common.jdbc;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util.WrapFunction;
import com.jaltenor.fabric.common.Util.WrapProcedure;
import com.jaltenor.fabric.common.jdbc.delegates.ResultSetDelegate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import static com.jaltenor.fabric.common.Util.map;
import static com.jaltenor.fabric.common.Util.safeClose;
import static com.jaltenor.fabric.common.Util.wrapCause;

/**
 * Some utility methods for working with a jdbc stream
 */
public class JdbcUtil {

    /**
     * Column display limit applied by toString(ResultSet); rows are shown without a row count.
     */
    private static final int DEFAULT_MAX_COL_WIDTH = 160;

    private static final Log log = Log.a(JdbcUtil.class);

    private static Map<Type,Integer> typeMap;

    /**
     * Called once per row while the cursor is on that row; read values here, because the result
     * set is closed after iteration ends.
     */
    @FunctionalInterface
    public interface HandleRow {
        void row(ResultSet rs) throws SQLException;
    }

    /**
     * Runs the query, passes each row to the handler, and returns how many rows were visited (0
     * when the result is empty).
     */
    @FunctionalInterface
    public interface QueryRun {
        int each(HandleRow r) throws SQLException;
    }

    /**
     * Binds a parameter array to a precompiled PreparedStatement.
     * @param s already precompiled PreparedStatement
     * @param params parameters to bind
     * @return the SAME PreparedStatement after it was bound.
     */
    public static PreparedStatement bind(PreparedStatement s, Object... params) throws SQLException {
        // JDBC parameter indexes start at 1, so params[0] binds to placeholder 1. An empty array
        // binds nothing and leaves earlier bindings in place.
        int i = 1;

        for(Object p : params) {
            s.setObject(i++, p);
        }

        return s;
    }

    /**
     * Ownership of the statement passes to the returned result set: closing that result set also
     * closes the statement. With no params a plain Statement runs the sql; otherwise it is
     * prepared and bound.
     */
    private static ResultSet resultSet(Connection c, String sql, Object... params) throws SQLException {
        // --------------------------------------------------------
        // The statement is NOT closed here. Instead we return a
        // ResultSetDelegate which closes it once the ResultSet
        // is closed.
        // --------------------------------------------------------

        Statement statement = params.length == 0 ? c.createStatement() : c.prepareStatement(sql);
        try {
            ResultSet resultSet;
            if (params.length == 0) {
                resultSet = statement.executeQuery(sql);
            }
            else {
                PreparedStatement ps = (PreparedStatement)statement;
                bind(ps, params);
                resultSet = ps.executeQuery();
            }

            // The wrapper is the only handle the caller gets, so it must close the statement too
            // or the statement would stay open.
            return new ResultSetDelegate(resultSet) {
                @Override
                public void close() throws SQLException {
                    // The finally block closes the statement even when closing the result set
                    // throws.
                    try {
                        super.close();
                    } finally {
                        safeClose(statement);
                    }
                }
            };
        }
        catch (Exception e) {
            // No wrapper exists yet to own the statement, so it is closed here before the failure
            // propagates.
            safeClose(statement);
            throw e;
        }
    }

    /**
     * Creates a textual tabular representation of a query outcome.
     * @param c a jdbc connection to query
     * @param query query syntax
     * @param params optional parameters
     */
    public static String toString(Connection c, String query, Object... params) {
        try {
            return toString(resultSet(c, query, params));
        }
        catch (SQLException e) {
            // Checked SQL failures surface unchecked here.
            throw new RuntimeException(e);
        }
    }

    /**
     * Write a tabular textual representation of a result set to an output stream
     * @param resultSet result stream
     * @param out print stream
     * @param maxColWidth max field display length
     * @throws IOException problems writing to output
     * @throws SQLException problems reading results
     */
    public static OutputStream resultToStream(ResultSet resultSet, OutputStream out, boolean showRowCount, int maxColWidth) throws IOException, SQLException {
        JdbcResultStringer.out(out, resultSet, showRowCount, maxColWidth);
        return out;
    }

    /**
     * Creates a textual tabular representation of a result stream
     * @param resultSet result stream to display
     */
    public static String toString(ResultSet resultSet) throws SQLException {
        try {
            // The bytes are decoded with the platform default charset.
            return resultToStream(resultSet, new ByteArrayOutputStream(), false, DEFAULT_MAX_COL_WIDTH).toString();
        }
        catch (IOException e) {
            // The IOException is wrapped so that callers handle a single checked type.
            throw new SQLException(e);
        }
    }

    /**
     * Queries a jdbc statement
     * @param ps a prepared statement
     * @param params parameters to set
     * @return a query runner object. perform the query by calling {@link QueryRun#each(HandleRow)}
     */
    public static QueryRun query(PreparedStatement ps, Object... params) {
        // Nothing runs until each() is called. Every call rebinds and re-executes the same
        // statement. The statement itself is never closed here and stays owned by the caller.
        return handleRow -> {

            int[] i = {0};

            bind(ps, params);

            try(ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    i[0]++;
                    handleRow.row(rs);
                }
            }

            return i[0];
        };
    }

    /**
     * Queries a jdbc connection
     * @param c an open connection
     * @param sql the sql to run
     * @param params params to plug in to the query
     * @return a query runner object. run by calling {@link QueryRun#each(HandleRow)}
     */
    public static QueryRun query(Connection c, String sql, Object... params) {
        // Every call to each() opens a new statement and result set. Both are closed in the
        // finally block, even when the handler throws.
        return handleRow -> {

            int[] i = {0};

            ResultSet resultSet = resultSet(c, sql, params);
            try {
                while (resultSet.next()) {
                    i[0]++;
                    handleRow.row(resultSet);
                }

                return i[0];
            }
            finally {
                safeClose(resultSet);
            }
        };
    }

    /**
     * Query a single field
     * @param c connection
     * @param sql query
     * @param params params to set
     * @return the value of the first field in ONLY the first row. Closing the result set is automatic.
     * Returns null if there is no first row.
     */
    public static Object queryField(Connection c, String sql, Object... params) {
        // Closing this result set also closes the statement created by resultSet().
        try(ResultSet resultSet = resultSet(c, sql, params)) {
            return fieldFrom(resultSet);
        }
        catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Query a single field
     * @param ps a precompiled preparedStatemet
     * @param params parameters to set
     * @return the value of the first field in ONLY the first row. Closing the result set is automatic.
     * Returns null if there is no first row.
     */
    public static Object queryField(PreparedStatement ps, Object... params) {
        try {
            bind(ps, params);
            try(ResultSet resultSet = ps.executeQuery()) {
                return fieldFrom(resultSet);
            }
        }
        catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * return value of first field of first row
     * @param resultSet an open result set
     */
    private static Object fieldFrom(ResultSet resultSet) throws SQLException {
        // Only the first row is read and any further rows are ignored. Null is returned both for
        // an empty result and for a SQL NULL in the first column.
        if (!resultSet.next()) {
            return null;
        }
        return resultSet.getObject(1);
    }

    /**
     * Executes a prepared statement
     * @param ps prepared statement
     * @param params parameters to bind
     * @return number of rows affected (-1 if the result was a result set)
     */
    public static int execute(PreparedStatement ps, Object... params) throws SQLException {
        bind(ps, params);
        // When execute() returns true, the result set is closed unread and getUpdateCount() then
        // reports -1. The statement stays open for the caller to reuse.
        if (ps.execute()) {
            // if it's a result set, close it
            ResultSet rs = ps.getResultSet();
            rs.close();
        }
        return ps.getUpdateCount();
    }

    /**
     * Run any sql statement
     *
     * @param c connection to use
     * @param sql query to run
     * @param params parameters to the query to set (if any). if none are set, will perform a Statement and read result set if present
     * @return number of rows affected (or -1 if there was a result set)
     */
    public static int execute(Connection c, String sql, Object... params) throws SQLException {
        if (params.length == 0) {
            try (Statement s = c.createStatement()) {
                if (s.execute(sql)) { // returns true if resultset
                    ResultSet rs = s.getResultSet();
                    rs.close();
                }
                return s.getUpdateCount();
            }
        }
        else {
            try(PreparedStatement s = c.prepareStatement(sql)) {
                return execute(s, params);
            }
        }
    }

    /**
     * Convinience method - call a block of code which throws SQLException.
     * @param f code to run
     * @param <T> function return value
     * @return whatever {@link WrapFunction#f} returns
     * @throws SQLException wrapping whatever f throws
     */
    public static <T> T sqlException(WrapFunction<T> f) throws SQLException {
        // Every Throwable, including unchecked exceptions and Errors, leaves this method as an
        // SQLException.
        try {
            return f.f();
        }
        catch (Throwable e) {
            throw wrapCause(SQLException::new, e);
        }
    }

    /**
     * Convinience method - call a block of code which throws SQLException.
     * @param f code to run
     * @throws SQLException wrapping whatever f throws
     */
    public static void sqlException(WrapProcedure f) throws SQLException {
        try {
            f.f();
        }
        catch (Throwable e) {
            throw wrapCause(SQLException::new, e);
        }
    }

    /**
     * Convert an object to a jdbc type
     * @param o object to convert
     * @param jdbcType a java.sql.Types type
     * @return the converted value
     */
    public static Object adjustToJdbcType(Object o, int jdbcType) {
        switch(jdbcType) {
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                // Every binary kind, including BLOB, is converted to a buffer rather than a Blob.
                return ParamConvertor.toBuffer(o, true);

            case Types.CLOB:
                return ParamConvertor.toString(o);

            // strings and numbers are converted with the type's own factories,
            // anything else goes through ParamConvertor.toDate
            case Types.TIME:
                return datetime(o, Time::new, Time::valueOf);
            case Types.DATE:
                return datetime(o, Date::new, Date::valueOf);
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return datetime(o, Timestamp::new, Timestamp::valueOf);

            default:
                // The target class comes from javaTypeByTypeID. Unknown ids map to Object.class.
                return ParamConvertor.toObject(o, (Class)javaTypeByTypeID(jdbcType));
        }
    }

    /**
     * Converts an object array to conform to the parameter meta data of a prepared statement
     * @param meta metadata of a prepared statement
     * @param o parameters destined to the prepared statement
     */
    public static void adjust(ParameterMetaData meta, Object[] o) throws SQLException {
        // Converts the caller's array in place. Metadata indexes are 1-based, hence i + 1. A value
        // that fails to convert is logged and left unchanged, so it is still bound in its original
        // form.
        for(int i = 0 ; i < o.length ; i++) {
            try {
                o[i] = adjustToJdbcType(o[i], meta.getParameterType(i + 1));
            }
            catch (Exception e) {
                log.debug("Failed to adjust type", e);
            }
        }
    }

    /**
     * Same as bind, only it first adjusts the types to those expected by the database.
     * Falls back to a plain bind if the jdbc driver doesn't support getParameterMetaData.
     * @param preparedStatement existing precompiled statemet
     * @param params list of parameters to set (setobject)
     */
    public static void adjustAndBind(PreparedStatement preparedStatement, Object... params) throws SQLException {
        // Params are converted in place before binding, so the caller's varargs array holds the
        // adjusted values afterwards. A null or failing metadata call skips conversion rather than
        // failing the bind.
        ParameterMetaData pmd = null;
        try {
            pmd = preparedStatement.getParameterMetaData();
            if (pmd == null) {
                // not all drivers actually raise an "Not Supported" exception when does not support it
                log.debug("No getParameterMetaData support, got null");
            }
        }
        catch (Exception e) {
            log.debug("No getParameterMetaData support", e);
        }
        if (pmd != null) {
            adjust(pmd, params);
        }
        bind(preparedStatement, params);
    }

    /**
     * A String goes through the type's valueOf format, and a Number is taken as epoch
     * milliseconds. For example, 1500 becomes one and a half seconds after the epoch, and 1.9
     * truncates to 1 ms. Unparseable strings, and any other input, fall back to
     * ParamConvertor.toDate.
     */
    private static Object datetime(Object o, Function<Long,Object> fromLong, Function<String,Object> fromString) {
        try {
            if (o instanceof String) {
                return fromString.apply((String)o);
            }
            else if (o instanceof Number) {
                return fromLong.apply(((Number)o).longValue());
            }
        }
        catch (Exception e) {
            log.debug("date parse failed", e);
        }
        return ParamConvertor.toDate(o);
    }

    /**
     * Return the name of a java.sql.Types constant.
     * @param jdbcTypeId a number out of {@link java.sql.Types}
     * @return a textual type id, the same as the java.sql.Types constant name.
     * Returns OTHER if the name is not known.
     */
    public static String typeNameById(int jdbcTypeId) {
        // Unknown ids return "OTHER", just like Types.OTHER, so the two cannot be told apart from
        // the result.
        switch(jdbcTypeId) {
            case Types.ARRAY:
                return "ARRAY";
            case Types.BIGINT:
                return "BIGINT";
            case Types.BINARY:
                return "BINARY";
            case Types.BIT:
                return "BIT";
            case Types.BLOB:
                return "BLOB";
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.CHAR:
                return "CHAR";
            case Types.CLOB:
                return "CLOB";
            case Types.DATALINK:
                return "DATALINK";
            case Types.DATE:
                return "DATE";
            case Types.DECIMAL:
                return "DECIMAL";
            case Types.DISTINCT:
                return "DISTINCT";
            case Types.DOUBLE:
                return "DOUBLE";
            case Types.FLOAT:
                return "FLOAT";
            case Types.INTEGER:
                return "INTEGER";
            case Types.JAVA_OBJECT:
                return "JAVA_OBJECT";
            case Types.LONGNVARCHAR:
                return "LONGNVARCHAR";
            case Types.LONGVARBINARY:
                return "LONGVARBINARY";
            case Types.LONGVARCHAR:
                return "LONGVARCHAR";
            case Types.NCHAR:
                return "NCHAR";
            case Types.NCLOB:
                return "NCLOB";
            case Types.NULL:
                return "NULL";
            case Types.NUMERIC:
                return "NUMERIC";
            case Types.NVARCHAR:
                return "NVARCHAR";
            case Types.OTHER:
                return "OTHER";
            case Types.REAL:
                return "REAL";
            case Types.REF:
                return "REF";
            case Types.REF_CURSOR:
                return "REF_CURSOR";
            case Types.ROWID:
                return "ROWID";
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.SQLXML:
                return "SQLXML";
            case Types.STRUCT:
                return "STRUCT";
            case Types.TIME:
                return "TIME";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "TIMESTAMP_WITH_TIMEZONE";
            case Types.TIME_WITH_TIMEZONE:
                return "TIME_WITH_TIMEZONE";
            case Types.TINYINT:
                return "TINYINT";
            case Types.VARBINARY:
                return "VARBINARY";
            case Types.VARCHAR:
                return "VARCHAR";
            default:
                log.debug("JdbcUtil.typeNameById: Unknown type {}", jdbcTypeId);
                return "OTHER";
        }
    }

    public static int typeIdByJavaType(Type type) {
        // Lookup is by exact type. Subclasses and implementations, such as a List for Collection,
        // fall through to JAVA_OBJECT. java.sql.Date maps to DATE, while java.util.Date maps to
        // TIMESTAMP.
        if (typeMap == null) {
            typeMap = map(Boolean.class, Types.BOOLEAN, Boolean.TYPE, Types.BOOLEAN, String.class, Types.VARCHAR, Float.class, Types.FLOAT, Float.TYPE, Types.FLOAT, Double.class, Types.DOUBLE, Double.TYPE, Types.DOUBLE, Character.class, Types.CHAR, Byte.class, Types.TINYINT, Byte.TYPE, Types.TINYINT, Short.class, Types.SMALLINT, Short.TYPE, Types.SMALLINT, Integer.class, Types.INTEGER, Integer.TYPE, Types.INTEGER, Long.class, Types.BIGINT, Long.TYPE, Types.BIGINT, Date.class, Types.DATE, java.util.Date.class, Types.TIMESTAMP, Time.class, Types.TIME, Timestamp.class, Types.TIMESTAMP, Blob.class, Types.BLOB, byte[].class, Types.BLOB, Collection.class, Types.ARRAY, Object[].class, Types.ARRAY, BigDecimal.class, Types.NUMERIC);
        }

        Integer typeId = typeMap.get(type);
        return typeId == null ? Types.JAVA_OBJECT : typeId;
    }

    /**
     * This is not the inverse of typeIdByJavaType: several ids collapse onto one class. For
     * example, TINYINT gives Short, but Short maps back to SMALLINT. REAL gives Double, and Double
     * maps back to DOUBLE.
     */
    public static Type javaTypeByTypeID(int jdbcTypeId) {
        switch(jdbcTypeId) {
            case Types.ARRAY:
                return Array.class;
            case Types.BIGINT:
                return Long.class;
            case Types.BINARY:
                return byte[].class;
            case Types.BIT:
                return Boolean.class;
            case Types.BLOB:
                return Blob.class;
            case Types.BOOLEAN:
                return Boolean.class;
            case Types.CHAR:
                return String.class;
            case Types.CLOB:
                return Clob.class;
            case Types.DATALINK:
                return Object.class;
            case Types.DATE:
                return Date.class;
            case Types.DECIMAL:
                return BigDecimal.class;
            case Types.DISTINCT:
                return Object.class;
            case Types.DOUBLE:
                return Double.class;
            case Types.FLOAT:
                return Float.class;
            case Types.INTEGER:
                return Integer.class;
            case Types.JAVA_OBJECT:
                return Object.class;
            case Types.LONGNVARCHAR:
                return String.class;
            case Types.LONGVARBINARY:
                return byte[].class;
            case Types.LONGVARCHAR:
                return String.class;
            case Types.NCHAR:
                return String.class;
            case Types.NCLOB:
                return NClob.class;
            case Types.NULL:
                return Object.class;
            case Types.NUMERIC:
                return BigDecimal.class;
            case Types.NVARCHAR:
                return String.class;
            case Types.OTHER:
                return Object.class;
            case Types.REAL:
                return Double.class;
            case Types.REF:
                return Object.class;
            case Types.REF_CURSOR:
                return Object.class;
            case Types.ROWID:
                return Object.class;
            case Types.SMALLINT:
                return Short.class;
            case Types.SQLXML:
                return SQLXML.class;
            case Types.STRUCT:
                return Map.class;
            case Types.TIME:
                return Time.class;
            case Types.TIMESTAMP:
                return Timestamp.class;
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return Timestamp.class;
            case Types.TIME_WITH_TIMEZONE:
                return Time.class;
            case Types.TINYINT:
                return Short.class;
            case Types.VARBINARY:
                return byte[].class;
            case Types.VARCHAR:
                return String.class;
            default:
                log.debug("JdbcUtil.javaTypeByTypeID: Unknown type {}", jdbcTypeId);
                return Object.class;
        }
    }

}
