/*
 * Lists in-progress batch processes whose command matches sync_instance. The fixed
 * batch_in_process command is prepared and the statement's own parameters are bound in order. Each
 * returned row is then copied into a seven-column, all-string result, with the batch process id
 * shown as the migrate id.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.MIGRATE_IN_PROCESS;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MigrateInProcessCommand extends SimpleFabricCommand<MIGRATE_IN_PROCESS> {

    private static final String[] columnsNames = {"Node", "Migrate id", "Entity id", "Lu type", "Duration (ms)", "Exeid", "Notes"};
    private static final Type[] columnsTypes = {String.class, String.class, String.class, String.class, String.class, String.class, String.class};

    @Override
    public FabricResult boundExecute(FabricSession session, StatementParams<MIGRATE_IN_PROCESS> statementParams) throws Exception {
        // The (?i) flag makes the sync_instance filter match in any case.
        String batchProcessCommand = "batch_in_process filter='(?i)sync_instance'";
        List<Object[]> rows = new ArrayList<>();
        try (var stmt = session.prepareStatement(batchProcessCommand)) {
            List<String> prs = statementParams.stringifyPreparedParams();
            for (int i = 0; i < prs.size(); i++) {
                stmt.setObject(i + 1, prs.get(i));
            }
            try (ResultSet res = stmt.executeQuery()) {
                // Columns are fetched by name, so their order in the batch result does not matter,
                // but each named column must exist there.
                while (res.next()) {
                    // Batch process id is shown under the Migrate id label. All values are read as
                    // strings, Duration included.
                    Object[] r = new Object[]{
                            res.getString("Node"),
                            res.getString("Batch process id"),
                            res.getString("Entity id"),
                            res.getString("Lu type"),
                            res.getString("Duration (ms)"),
                            res.getString("Exeid"),
                            res.getString("Notes")
                    };
                    rows.add(r);
                }
                return FabricResult.simple(columnsNames, columnsTypes, rows);
            }
        }
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return Collections.emptySet();
    }
}
