package com.jaltenor.fabric.session.sql;

import com.jaltenor.antlr4.SQLiteStatement;
import com.jaltenor.fabric.common.jdbc.delegates.PreparedStatementDelegate;
import com.jaltenor.fabric.session.FabricSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A SELECT prepared under AUTO_MDB_SCOPE. The instances it reads are detached again after
 * prepare, so on execute it attaches the instances named by the bound parameter values first.
 */
public class AutoMdbScopePreparedStatement extends PreparedStatementDelegate {
    private final FabricSession session;
    private final SQLiteStatement statement;

    public AutoMdbScopePreparedStatement(FabricSession session, SQLiteStatement statement, PreparedStatement ps) {
        super(ps);
        this.session = session;
        this.statement = statement;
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
}
