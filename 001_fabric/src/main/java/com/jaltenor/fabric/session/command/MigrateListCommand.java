/*
 * Lists migrate runs by turning the statement into a batch_list command restricted to
 * sync_instance processes. Everything after the first word of the statement is kept as its
 * arguments. The statement's parameters are bound in order, and the batch result is returned with
 * its own columns. No permissions are required.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.MIGRATE_LIST;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MigrateListCommand extends SimpleFabricCommand<MIGRATE_LIST> {


    @Override
    public FabricResult boundExecute(FabricSession session, StatementParams<MIGRATE_LIST> statementParams) throws Exception {


        String batchProcessCommand = buildBatchProcessCommand(statementParams);
        try (var stmt = session.prepareStatement(batchProcessCommand)) {
            // Parameters are bound at JDBC positions from 1 upward in the order the statement
            // supplies them, so placeholders kept from the original arguments line up with them.
            List<String> prs = statementParams.stringifyPreparedParams();
            for (int i = 0; i < prs.size(); i++) {
                stmt.setObject(i + 1, prs.get(i));
            }
            try (ResultSet res = stmt.executeQuery()) {
                return FabricResult.fromResultSet(res);
            }
        }
    }

    private static String buildBatchProcessCommand(StatementParams<MIGRATE_LIST> statementParams) {
        String cmd = statementParams.query();
        var firstSpace = cmd.indexOf(' ');
        // Replaces the first word with the batch keyword and keeps the rest, including its leading
        // space. For example, "migrate_list limit=5" becomes "batch_list filter='sync_instance'
        // limit=5". A bare keyword with no space gives "batch_list filter='sync_instance'".
        return firstSpace > 0 ? "batch_list filter='sync_instance' " + cmd.substring(firstSpace) : "batch_list filter='sync_instance'";
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return Collections.emptySet();
    }

}
