package com.jaltenor.fabric.session.sql;

import com.jaltenor.antlr4.SQLiteStatement;
import com.jaltenor.fabric.common.jdbc.delegates.PreparedStatementDelegate;
import com.jaltenor.fabric.commonArea.CommonTableTransaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Supplier;

/**
 * A write to a common (reference) table: on execute it runs in the common-area transaction, which
 * is taken lazily from the owner supplier.
 */
public class CommonTablePreparedStatement extends PreparedStatementDelegate {
    private final String query;
    private final SQLiteStatement statement;
    private final Supplier<CommonTableTransaction> owner;
    private final Runnable assertTranMode;

    /**
     * Wraps a common-area statement given by its query text.
     */
    public CommonTablePreparedStatement(String query, Supplier<CommonTableTransaction> owner, PreparedStatement ps) throws SQLException {
        super(ps);
        this.query = query;
        this.statement = null;
        this.owner = owner;
        this.assertTranMode = null;
    }

    /**
     * Wraps a parsed statement of a session transaction; assertTranMode checks the transaction
     * mode before execution.
     */
    public CommonTablePreparedStatement(SQLiteStatement statement, Supplier<CommonTableTransaction> owner, PreparedStatement origin,
                                        Runnable assertTranMode) {
        super(origin);
        this.query = statement.getQuery();
        this.statement = statement;
        this.owner = owner;
        this.assertTranMode = assertTranMode;
    }

    @Override
    public boolean execute() throws SQLException {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public int executeUpdate() throws SQLException {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void addBatch() throws SQLException {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public int[] executeBatch() throws SQLException {
        throw new UnsupportedOperationException("gap");
    }
}
