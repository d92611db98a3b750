/*
 * Runs a migrate statement by rewriting it into a batch command that runs sync_instance for the
 * named LU. The command is executed through the session and its result is reshaped. Sync must not
 * be off. In async mode the batch result is returned unchanged. Otherwise its first row is
 * condensed into one row of added, updated, unchanged, failed, total and duration counts. No
 * permissions are required.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.sync.SyncMode;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.MIGRATE;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.sql.FabricResultSet;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import static com.jaltenor.fabric.common.Util.isEmpty;
import static com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.MIGRATE.FUNCTION;
import static com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.MIGRATE.LU_NAME;
import static com.jaltenor.fabric.session.sync.SyncResponse.ADD;
import static com.jaltenor.fabric.session.sync.SyncResponse.FAILED;
import static com.jaltenor.fabric.session.sync.SyncResponse.SKIP;
import static com.jaltenor.fabric.session.sync.SyncResponse.UPDATE;
import static java.util.Arrays.asList;

public class MigrateCommand extends SimpleFabricCommand<MIGRATE> {

    private static final String[] columnsNames = {"Added", "Updated", "Unchanged", "Failed", "Total", "Duration"};
    private static final Type[] columnsTypes = {Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, Long.class};

    @Override
    public FabricResult boundExecute(FabricSession session, StatementParams<MIGRATE> statementParams) throws Exception {

        // Fails before any batch statement is prepared or run.
        if(session.syncMode() == SyncMode.OFF){
            throw new IllegalArgumentException("Migrate cannot be performed while Sync is set to off");
        }

        var async = statementParams.first().string(MIGRATE.ASYNC);
        // Boolean.parseBoolean gives false for null or for any text other than true in any case,
        // so a missing ASYNC value means a synchronous run.
        boolean isAsync = Boolean.parseBoolean(async);

        String batchProcessCommand = buildBatchProcessCommand(statementParams);
        try (var stmt = session.prepareStatement(batchProcessCommand)) {
            // The statement's parameters are bound at JDBC positions starting at 1, in the order
            // the statement supplies them.
            List<String> prs = statementParams.stringifyPreparedParams();
            for (int i = 0; i < prs.size(); i++) {
                stmt.setObject(i + 1, prs.get(i));
            }
            try (ResultSet res = stmt.executeQuery()) {
                if(isAsync){
                    return FabricResult.fromResultSet(res);
                }
                // unwrap gives the FabricResultSet view, whose containsColumn lets absent counters
                // default to zero.
                return convertToMigrateResult(res.unwrap(FabricResultSet.class));
            }
        }

    }

    // Rewrites the migrate statement as a batch command, placing the fabric_command before a trailing WITH clause
    private String buildBatchProcessCommand(StatementParams<MIGRATE> statementParams) {
        String cmd = StringUtils.stripEnd(statementParams.query(), ";");
        boolean isFunction = !isEmpty(statementParams.first().string(FUNCTION));
        var lu = statementParams.first().string(LU_NAME);
        var fc = String.format(" fabric_command=\"sync_instance %s.?\"", lu);
        // Each replaceFirst is case-insensitive and changes only the first match, so the
        // GENERATE_IIDS_FIRST option and the leading keyword are renamed once.
        cmd = cmd.replaceFirst("(?i)GENERATE_IIDS_FIRST", "GENERATE_ENTITIES_FIRST");
        if(isFunction){
            cmd = cmd.replaceFirst("(?i)migratef", "batchf");
        }else{
            cmd = cmd.replaceFirst("(?i)migrate", "batch");
        }
        // The WITH clause is searched only after the last closing parenthesis, so a with inside a
        // parenthesised list is not taken. For example, migrate L (1,2) with async=true becomes
        // batch L (1,2)  fabric_command="sync_instance L.?" with async=true; where the semicolon
        // is added back. Without a WITH, the fabric_command is appended at the end and no
        // semicolon is added.
        var lastParenthesisIndex = cmd.lastIndexOf(')');
        var withIndex = StringUtils.indexOfIgnoreCase(cmd, "with", lastParenthesisIndex);
        if(withIndex <= 0){
            return cmd + fc;
        }else{
            return cmd.substring(0, withIndex - 1) + " " + fc + " " + cmd.substring(withIndex) + ";";
        }
    }


    private FabricResult convertToMigrateResult(FabricResultSet res) throws SQLException {
        // Only the first row is read. Total, Duration and Execution failed are read without a
        // containsColumn check, unlike the three counters around them.
        res.next();
        int added = res.containsColumn(ADD.text()) ? res.getInt(ADD.text()) : 0;
        int updated = res.containsColumn(UPDATE.text()) ? res.getInt(UPDATE.text()) : 0;
        int unchanged = res.containsColumn(SKIP.text()) ? res.getInt(SKIP.text()) : 0;
        // Failures add the FAILED counter, when that column exists, to the Execution failed
        // column. For example, 2 and 1 give 3.
        int failed = res.containsColumn(FAILED.text()) ? res.getInt(FAILED.text()) + res.getInt("Execution failed")
                : res.getInt("Execution failed");
        int total = res.getInt("Total");
        // Duration is read as an int and widened to long to fit the Long column type.
        long duration = res.getInt("Duration");

        // Values are listed in the same order as columnsNames.
        ArrayList<Object> data = new ArrayList<>(asList(added, updated, unchanged, failed, total, duration));
        List<Object[]> row = new LinkedList<>();
        row.add(data.toArray());
        return FabricResult.simple(columnsNames, columnsTypes, row);
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return Collections.emptySet();
    }

}
