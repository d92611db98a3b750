/*
 * Waits until common tables have synced for this session, and reports each table with its required
 * sync time and a status. Tables come from the LU and table arguments or, when neither is given,
 * from the sync times stored by REF_SYNC in the session scope together with the transaction's
 * common-area transactions. When the Fabric DB engine is PostgreSQL, each unsynced table's sync
 * job is awaited up to SYNC_WAIT_TIMEOUT. With other engines, VerifyRefSync verifies the tables
 * and then waits for the session's transactions. Aborting the task cancels the token given to
 * VerifyRefSync.
 */
package com.jaltenor.fabric.session.command.commonArea;

import com.google.common.collect.Sets;
import com.jaltenor.cdbms.commonArea.RefSyncSessionState;
import com.jaltenor.cdbms.commonArea.VerifyRefSync;
import com.jaltenor.cdbms.commonArea.jobs.CommonTableUtils;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.api.JobsApiUtils;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.CancellationToken;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.commonArea.common.config.CommonAreaConfig;
import com.jaltenor.fabric.fabricdb.FabricDBConfig;
import com.jaltenor.fabric.fabricdb.IFabricDB;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.task.FabricTask;

import java.lang.reflect.Type;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class RefSyncWaitCommand extends SimpleFabricCommand<CommandDefinition.REF_SYNC_WAIT> {

    private final static String[] columnsNames = {
            "Table name",
            "Required sync time",
            "Current session transaction"};
    private final static Type[] columnsTypes = {
            String.class, Date.class, String.class};

    public RefSyncWaitCommand() {
        super(columnsNames, columnsTypes);
    }

    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.REF_SYNC_WAIT> statementParams) throws Exception {

        StatementParamsFrame<CommandDefinition.REF_SYNC_WAIT> map = statementParams.first();
        String lu = map.string(CommandDefinition.REF_SYNC_WAIT.LU_NAME);
        List<String> tablesParam = map.listOfStrings(CommandDefinition.REF_SYNC_WAIT.TABLES);
        if (!Util.isEmpty(lu)) {
            session.validateLuType(lu);
        }
        List<String> tables = new ArrayList<>(tablesParam.size());
        LUType refLu = Fabric.getTypeByName("k2_ref");
        if (refLu == null)
            throw new SQLException("Reference LU was not found");
        // One input name can normalize to several table names, so all of them are added.
        for (String tbl : tablesParam)
            tables.addAll(refLu.normalize(tbl));

        CommonTableUtils.validateCommonTables(tables);

        RefSyncSessionState sessionState = new RefSyncSessionState(session.scope().map(Options.REF_SYNC_STATE.name(), Long.class));

        if (Util.isEmpty(lu) && Util.isEmpty(tables)) {
            // Common Ref lu and table are not set , take the REF_SYNC_STATE transactions or commonarea transactions tables
            Set<String> s = Sets.newHashSet(sessionState.map().keySet());
            s.addAll(session.transaction().getCommonAreaTransactions().keySet());
            tables = new ArrayList<>(s);
        }

        List<CommonTableUtils.CommonTableData> requiredTables = CommonTableUtils.getCommonTables(lu, tables, false);

        List<String> tablesToWaitFor = requiredTables.stream().map(t -> t.tableName).collect(Collectors.toList());
        // Tables without populations are still part of tablesToWaitFor; this second list only adds
        // their extra rows at the end.
        List<String> tablesWithoutPopulations = requiredTables.stream().filter(t -> !t.hasPopulations).map(t -> t.tableName).collect(Collectors.toList());

        CancellationToken cancellationToken = new CancellationToken();
        VerifyRefSync refSync = new VerifyRefSync(session.connection(), sessionState, cancellationToken);
        // The abort handler cancels the shared token and ignores the force flag.
        FabricTask.current().onAbort(force -> cancellationToken.cancel());
        List<Object[]> results = new ArrayList<>();
        if (FabricDBConfig.DEFAULT().FABRICDB_ENGINE == IFabricDB.Engine.postgresql) {
            tablesToWaitFor.forEach(table -> {
                String jobUID = CommonTableUtils.createJobUID(table, JobEntity.JobType.COMMONAREA_TABLE_SYNC);
                // The table's job is awaited only when the table has not synced since the time
                // this session recorded for it. The status is "Synced" if the wait finished within
                // the timeout, and "In Sync" otherwise.
                if (!refSync.isRefTableSyncedFabricOne(table, sessionState.getTableSyncTime(table))) {
                    boolean isFinished = JobsApiUtils.waitInProgress(JobEntity.JobType.COMMONAREA_TABLE_SYNC, JobEntity.JobType.COMMONAREA_TABLE_SYNC.name(), jobUID, CommonAreaConfig.INSTANCE().SYNC_WAIT_TIMEOUT);
                    String status = isFinished ? "Synced" : "In Sync";
                    results.add(new Object[]{table, new Date(sessionState.getTableSyncTime(table)), status});
                } else {
                    results.add(new Object[]{table, new Date(sessionState.getTableSyncTime(table)), "Synced"});
                }
            });
            tablesWithoutPopulations.forEach(t -> results.add(new Object[]{t, null, "Table without population"}));
            
            // Returning here skips the verify and transaction-wait path below, so on PostgreSQL
            // the third column holds a sync status rather than the transaction status.
            return results;
        }

        // Verification runs before waitForTransactions, so the returned required times are
        // captured before the transaction wait begins.
        List<VerifyRefSync.verifiedTable> waitResults = refSync.verifyRefTablesSynced(tablesToWaitFor);

        refSync.waitForTransactions(tablesToWaitFor, session.transaction().getCommonAreaTransactions().values());

        waitResults.forEach(r -> results.add(new Object[]{
                r.tableName,
                r.requiredSyncTime == 0 ? null : new Date(r.requiredSyncTime),
                RefStatusCommand.getTransactionStatus(r.tableName, session)}));

        // Tables without populations are reported with no required time, but with their current
        // transaction status.
        tablesWithoutPopulations.forEach(r -> results.add(new Object[]{
                r,
                null,
                RefStatusCommand.getTransactionStatus(r, session)}));
        return results;
    }
}
