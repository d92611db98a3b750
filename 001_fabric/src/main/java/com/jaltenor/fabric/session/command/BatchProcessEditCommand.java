/*
 * Changes the max-workers-per-node argument of an existing batch process and propagates it across
 * the cluster. coordinate checks that the batch exists, writes MAX_WORKERS into its args, and
 * compares the JSON before and after the write. It stores and distributes the same query only when
 * the JSON changed. executeLocal, run on the receiving nodes, reloads that batch's arguments and
 * reports one row affected only when the reload succeeds.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.batchProcess.BatchProcessAPI;
import com.jaltenor.cdbms.batchProcess.BatchProcessDetails;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.BATCH_EDIT;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.FabricDistributedCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.util.Map;
import java.util.Objects;

import static com.jaltenor.cdbms.batchProcess.BatchProcessAPI.reloadLocalBatchProcessArguments;
import static com.jaltenor.fabric.session.command.result.FabricResult.ONE_ROW_AFFECTED;
import static com.jaltenor.fabric.session.command.result.FabricResult.ZERO_ROWS_AFFECTED;

public class BatchProcessEditCommand extends FabricDistributedCommand<CommandDefinition.BATCH_EDIT> {

    static Log log = Log.a(BatchProcessEditCommand.class);

    @Override
    protected FabricResult executeLocal(FabricSession session, StatementParams<CommandDefinition.BATCH_EDIT> statementParams) {

        StatementParamsFrame<BATCH_EDIT> map = statementParams.first();
        String id = map.string(BATCH_EDIT.BATCH_ID);

        // The reload's boolean result decides between one and zero rows affected.
        if (reloadLocalBatchProcessArguments(id)) {
            log.info("Arguments for batch process id {} were reloaded", id);
            return ONE_ROW_AFFECTED;
        }

        return ZERO_ROWS_AFFECTED;
    }

    @Override
    protected FabricResult coordinate(FabricSession session, StatementParams<CommandDefinition.BATCH_EDIT> statementParams)
            throws Exception {

        StatementParamsFrame<BATCH_EDIT> map = statementParams.first();
        String bId = map.string(BATCH_EDIT.BATCH_ID);

        BatchProcessDetails bp = new BatchProcessDetails(bId);

        if (!bp.isBatchProcessExists())
            throw new IllegalArgumentException("Batch id was not found");

        // Serialised before the put below, so the comparison sees the previous MAX_WORKERS value.
        String currArgsJson=Json.get().toJson(bp.getBatchProcessData().args);

        Map<String, String> args = bp.getBatchProcessData().args;
        // The long parameter is narrowed to int before being stored.
        int maxWorkers = (int) map.integer(BATCH_EDIT.MAX_WORKERS_PER_NODE);
        // Stored as text, e.g. 8 becomes "8"; an existing MAX_WORKERS entry is overwritten.
        args.put("MAX_WORKERS", String.valueOf(maxWorkers));

        String updatedArgsJson=Json.get().toJson(args);

        // No change; return 0 rows
        if (Objects.equals(currArgsJson, updatedArgsJson)) {
            return ZERO_ROWS_AFFECTED;
        }

        // Written before distributing, so the reload triggered by executeLocal on each node runs
        // after the update is stored.
        BatchProcessAPI.dao().updateBatchProcessArguments(bId, updatedArgsJson);

        distribute(session, statementParams.query(), false);
        return ONE_ROW_AFFECTED;
    }

}
