/*
 * Summarises a migrate run by replacing the first word of the statement with batch_summary. The
 * statement's parameters are bound in order, and the batch result is returned with Succeeded
 * passed along to the result conversion. No permissions are required.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.MIGRATE_SUMMARY;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MigrateSummaryCommand extends SimpleFabricCommand<MIGRATE_SUMMARY> {

    @Override
    public FabricResult boundExecute(FabricSession session, StatementParams<MIGRATE_SUMMARY> statementParams) throws Exception {

        String batchProcessCommand = buildBatchProcessCommand(statementParams);
        try (var stmt = session.prepareStatement(batchProcessCommand)) {
            List<String> prs = statementParams.stringifyPreparedParams();
            for (int i = 0; i < prs.size(); i++) {
                stmt.setObject(i + 1, prs.get(i));
            }
            try (ResultSet res = stmt.executeQuery()) {
                return FabricResult.fromResultSet(res, "Succeeded");
            }
        }
    }


    private static String buildBatchProcessCommand(StatementParams<MIGRATE_SUMMARY> statementParams) {
        String cmd = statementParams.query();
        // The text from the first space onward, that space included, becomes the arguments. For
        // example, migrate_summary 'm1' becomes batch_summary  'm1'.
        var firstSpace = cmd.indexOf(' ');
        return "batch_summary " + cmd.substring(firstSpace);
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return Collections.emptySet();
    }
}
