/*
 * Runs a DESCRIBE statement as a prepared query on the session's FabricDB connection and returns
 * the open result set wrapped with its statement. Reading needs only the READ permission.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.fabricdb.FabricDBConnection;
import com.jaltenor.fabric.parser.Utils;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.command.result.FabricResultResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;

public class DescribeCommand extends SimpleFabricCommand<CommandDefinition.DESCRIBE> {
    @Override
    public Set<PermissionActions> requiredPermissions() {
        return Set.of(PermissionActions.READ);
    }

    @Override
    public FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.DESCRIBE> statement) throws SQLException {
        Connection c = session.unwrap(FabricDBConnection.class);
        // Semicolons are stripped from the query text before it is prepared.
        // p is closed with the result (alsoClose), so the result set stays open for the caller
        PreparedStatement p = c.prepareStatement(Utils.strip(statement.query(), new String[]{";"}));
        try {
            // JDBC parameter indexes start at 1, while the list of prepared params starts at 0.
            for (int i = 1; i <= statement.preparedParams().size(); i++) {
                p.setObject(i, statement.preparedParams().get(i - 1));
            }
            return new FabricResultResultSet(p.executeQuery(), p.getUpdateCount(), p);
        } catch (SQLException e) {
            // On failure no result owns the statement, so it is closed here before the exception
            // is rethrown.
            p.close();
            throw e;
        }
    }
}
