/*
 * Pauses one batch process and reports one row affected, or zero rows when no batch id is
 * available. The id comes from the statement's BATCH_ID, or, when that is empty, from the session
 * scope entry that the retry command fills in. A false result from
 * BatchProcessAPI.pauseBatchProcess becomes an exception.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.batchProcess.BatchProcessAPI;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.util.EnumSet;
import java.util.Set;

public class BatchProcessPauseCommand extends SimpleFabricCommand<CommandDefinition.BATCH_PAUSE> {
    static Log log = Log.a(BatchProcessPauseCommand.class);

    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.BATCH_PAUSE> statementParams) {
        StatementParamsFrame<CommandDefinition.BATCH_PAUSE> map = statementParams.first();
        String id = map.string(CommandDefinition.BATCH_PAUSE.BATCH_ID);
        // This flag records whether the id came from the session fallback, so that only in that
        // case the stored latest-batch entry is cleared below.
        boolean isEmptyPauseBatchCommand = Util.isEmpty(id);
        id = isEmptyPauseBatchCommand ?
                session.scope().string(Options.LATEST_BATCH.name()) :
                id;
        // With no id in the statement or the session, the command warns and returns zero rows
        // instead of throwing.
        if (Util.isEmpty(id)) {
            log.warn("batch id is empty !");
            return FabricResult.ZERO_ROWS_AFFECTED;
        }
        // The fallback entry is removed before the pause call. If the pause then fails, a repeated
        // empty pause finds no id and returns zero rows.
        if (isEmptyPauseBatchCommand) {
            session.scope().remove(Options.LATEST_BATCH.name());
        }
        // A false return is reported to the caller as an unknown batch id.
        if (!BatchProcessAPI.pauseBatchProcess(id, session)) {
            throw new IllegalArgumentException("Batch id not found");
        }
        log.info("Batch process {} was paused", id);
        return FabricResult.ONE_ROW_AFFECTED;
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return EnumSet.of(PermissionActions.BATCH);
    }
}
