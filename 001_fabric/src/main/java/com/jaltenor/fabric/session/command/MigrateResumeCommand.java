/*
 * Resumes a migrate run by rewriting the statement into a batch_retry command that keeps the
 * original arguments. ALLOW_CANCELLED=true is added when the statement does not mention that
 * option. The statement's parameters are bound in order, and the batch result is returned as is.
 * No permissions are required.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.MIGRATE_RESUME;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import static com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.MIGRATE_RESUME.ALLOW_CANCELLED;

public class MigrateResumeCommand extends SimpleFabricCommand<MIGRATE_RESUME> {

    @Override
    public FabricResult boundExecute(FabricSession session, StatementParams<MIGRATE_RESUME> statementParams) throws Exception {
        String batchProcessCommand = buildBatchProcessCommand(statementParams);
        try (var stmt = session.prepareStatement(batchProcessCommand)) {
            List<String> prs = statementParams.stringifyPreparedParams();
            for (int i = 0; i < prs.size(); i++) {
                stmt.setObject(i + 1, prs.get(i));
            }
            try (ResultSet res = stmt.executeQuery()) {
                return FabricResult.fromResultSet(res);
            }
        }
    }

    // Resumes cancelled batches too unless the statement sets ALLOW_CANCELLED itself
    private static String buildBatchProcessCommand(StatementParams<MIGRATE_RESUME> statementParams) {
        String cmd = statementParams.query();
        // Without arguments the text has no space: the arguments then start where the flag is appended.
        var firstSpace = (cmd + " ").indexOf(' ');
        // The search covers the whole statement text in any case, so a user-given
        // ALLOW_CANCELLED=false is kept and no second flag is added.
        if (!StringUtils.containsIgnoreCase(cmd, ALLOW_CANCELLED.name())) {
            cmd = cmd + " " + ALLOW_CANCELLED.name() + "=true";
        }
        // For example, migrate_resume 'm1' becomes batch_retry  'm1' ALLOW_CANCELLED=true, keeping
        // the space that followed the first word.
        return "batch_retry " + cmd.substring(firstSpace);
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return Collections.emptySet();
    }
}
