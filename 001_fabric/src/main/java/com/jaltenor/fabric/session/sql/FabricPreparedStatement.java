/*
 * Runs a parsed Fabric command through FabricStatement's doExecute, passing the bound parameters
 * as a positional array. Values are stored by set, which the overrides here use for URL, Array and
 * the typed setObject variants. The list grows to fit the highest index used. executeQuery and
 * executeUpdate both go through execute and check its boolean against what they promise. Streams,
 * LOBs, RowId, SQLXML and batches throw SQLFeatureNotSupportedException. Metadata comes from the
 * command without running it.
 */
package com.jaltenor.fabric.session.sql;

import com.jaltenor.fabric.common.jdbc.SimpleParameterMetaData;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.FabricCommand;

import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.util.ArrayList;
import java.util.List;

/**
 * A prepared Fabric command: the parsed command statement, bound with parameters and run on the
 * session like {@link FabricStatement} runs command text. Parameters are kept by index and handed
 * to the command's bind in order; streams, LOBs and the like are not supported.
 */
public class FabricPreparedStatement extends FabricStatement implements ParameterSetters {
    private final com.jaltenor.fabric.parser.statement.Statement statement;
    /**
     * Position i-1 holds parameter i; indexes skipped when binding stay null.
     */
    private final List<Object> params = new ArrayList<>();

    public FabricPreparedStatement(FabricSession session, com.jaltenor.fabric.parser.statement.Statement statement) {
        super(session);
        this.statement = statement;
    }

    @Override
    public boolean execute() throws SQLException {
        // closePrevious runs first, even if command() then throws for a statement without a
        // command definition. params.toArray() snapshots the values at this moment.
        closePrevious();
        return doExecute(command(), statement, params.toArray());
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        set(parameterIndex, x == null ? null : x.getArray());
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // true from execute means a result set; anything else is an error here. resultSet is the
        // inherited field left by the run.
        if (!execute()) {
            throw new SQLException("Statement does not return a result set");
        }
        return resultSet;
    }

    @Override
    public int executeUpdate() throws SQLException {
        // A result set is an error for an update. updateCount is the inherited field left by the
        // run.
        if (execute()) {
            throw new SQLException("Statement has a result set");
        }
        return updateCount;
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void clearParameters() throws SQLException {
        // Only the local list is cleared; there is no delegate statement to reset.
        params.clear();
    }

    @Override
    public void addBatch() throws SQLException {
        // Batching is not offered, so executeBatch has nothing to run.
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setClob(int parameterIndex, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // Column labels and types come from the command for this statement, without executing it.
        return command().resultMetadata(statement);
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        // Holds one entry per parameter of the statement, each left at the int default.
        return new SimpleParameterMetaData(new int[statement.paramsCount()]);
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setNClob(int parameterIndex, Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setNClob(int parameterIndex, Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setNClob(int parameterIndex, NClob x) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
        throw new SQLFeatureNotSupportedException(NOT_SUPPORTED);
    }

    @Override
    public void set(int parameterIndex, Object value) throws SQLException {
        // JDBC indexes start at 1; 0 or a negative index is rejected before the list is touched.
        if (parameterIndex < 1) {
            throw new SQLException("Invalid parameter index " + parameterIndex);
        }
        // Pads with nulls up to the index. For example, set(3, x) on an empty list adds three
        // nulls, then sets position 2, giving [null, null, x].
        while (params.size() < parameterIndex) {
            params.add(null);
        }
        params.set(parameterIndex - 1, value);
    }

    /**
     * The registered command of the statement.
     */
    private FabricCommand command() throws SQLException {
        Class<? extends CommandDefinition> definition = statement.commandDefinition();
        // A statement without a command definition cannot be run or described here.
        if (definition == null) {
            throw new SQLException("Not a Fabric command: " + statement);
        }
        // Looks the definition up through the inherited command(Class) of FabricStatement.
        return command(definition);
    }
}
