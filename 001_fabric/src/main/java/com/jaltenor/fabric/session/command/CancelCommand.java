/*
 * Cancels a batch process through BatchProcessAPI. coordinate resolves the id, falling back to the
 * session's latest batch when none is given, cancels the batch and reports one row affected.
 * executeLocal cancels only the local units for the id it is given.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.batchProcess.BatchProcessAPI;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.CANCEL;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.command.core.FabricDistributedCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.util.EnumSet;
import java.util.Set;

public class CancelCommand extends FabricDistributedCommand<CANCEL> {
    static Log log = Log.a(CancelCommand.class);

    @Override
    protected FabricResult executeLocal(FabricSession session, StatementParams<CANCEL> statementParams) {
        StatementParamsFrame<CANCEL> map = statementParams.first();
        String id = map.string(CANCEL.ID);
        // Unlike coordinate, this has no fallback for an empty id; the id is passed on as given.
        BatchProcessAPI.cancelBatchProcessLocalUnits(id);
        return FabricResult.ZERO_ROWS_AFFECTED;
    }

    @Override
    protected FabricResult coordinate(FabricSession session, StatementParams<CANCEL> statementParams) {
        StatementParamsFrame<CANCEL> map = statementParams.first();
        String id = map.string(CANCEL.ID);
        boolean isEmptyCancelBatchCommand = Util.isEmpty(id);
        // A bare cancel with no id uses the LATEST_BATCH value stored in the session scope.
        id = isEmptyCancelBatchCommand ? session.scope().string(Options.LATEST_BATCH.name()) : id;
        if (Util.isEmpty(id)) {
            log.warn("batch id is empty !");
            return FabricResult.ZERO_ROWS_AFFECTED;
        }
        // The latest-batch entry is cleared before the cancel is attempted and only when it was
        // used, so a repeated bare cancel finds no id and just logs a warning, even if this cancel
        // fails.
        if (isEmptyCancelBatchCommand) {
            session.scope().remove(Options.LATEST_BATCH.name());
        }
        // A false return from cancelBatchProcess is reported as an unknown batch id.
        if (!BatchProcessAPI.cancelBatchProcess(id, session)) {
            throw new IllegalArgumentException("Batch id not found");
        } else {
            log.info("Batch process {} was cancelled", id);
        }
        return FabricResult.ONE_ROW_AFFECTED;
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return EnumSet.of(PermissionActions.BATCH);
    }
}
