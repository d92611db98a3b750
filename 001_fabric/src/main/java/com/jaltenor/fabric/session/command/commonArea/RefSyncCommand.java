/*
 * Starts background sync jobs for common (reference) tables picked by an LU name and a table list,
 * and returns one row per table started. The table list is resolved and validated first. The
 * command then refuses to run while a sync job for any chosen table is still running, and stops
 * earlier jobs for those tables. Each table's sync time is stamped into a RefSyncSessionState,
 * which is passed to every job and then written back to the session scope under REF_SYNC_STATE,
 * where RefSyncWaitCommand reads it.
 */
package com.jaltenor.fabric.session.command.commonArea;

import com.jaltenor.cdbms.DriverProperties;
import com.jaltenor.cdbms.cluster.Affinity;
import com.jaltenor.cdbms.commonArea.RefSyncSessionState;
import com.jaltenor.cdbms.commonArea.jobs.CommonTableUtils;
import com.jaltenor.cdbms.exceptions.CdbmsException;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiResult;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.commonArea.common.config.CommonAreaConfig;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public class RefSyncCommand extends SimpleFabricCommand<CommandDefinition.REF_SYNC> {
    private static final Log log = Log.a(RefSyncCommand.class);

    private final static String[] columnsNames = {
            "Table name"};
    private final static Type[] columnsTypes = {
            String.class};

    public RefSyncCommand() {
        super(columnsNames, columnsTypes);
    }

    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.REF_SYNC> statementParams) throws Exception {

        StatementParamsFrame<CommandDefinition.REF_SYNC> map = statementParams.first();
        String luName = map.string(CommandDefinition.REF_SYNC.LU_NAME);
        List<String> tablesParam = map.listOfStrings(CommandDefinition.REF_SYNC.TABLES);
        String forceStr = map.string(CommandDefinition.REF_SYNC.FORCE);
        // FORCE defaults to true when Util.isEmpty reports it empty. Otherwise
        // Boolean.parseBoolean decides, so only "true" in any case gives true, and a value such as
        // "yes" gives false.
        boolean force = Util.isEmpty(forceStr) ? true : Boolean.parseBoolean(forceStr);
        List<Object[]> results = new ArrayList<>();

        if (!Util.isEmpty(luName)) {
            session.validateLuType(luName);
        }

        Optional<LUType> refLu = Fabric.tryGetRefType();
        if (!refLu.isPresent())
            throw new SQLException("Reference LU was not found");

        List<String> tables;
        // The full set RefStatusCommand.ALL is used when the tables argument means all, or when
        // neither an LU nor tables were given.
        if (CommonTableUtils.isAll(tablesParam) || (Util.isEmpty(luName) && Util.isEmpty(tablesParam))) {
            tables = RefStatusCommand.ALL;
        } else {
            tables = new ArrayList<>(tablesParam.size());
            // normalize can return several names for one input, so its results are added rather
            // than mapped one to one.
            for (String tbl : tablesParam)
                tables.addAll(refLu.get().normalize(tbl));
            // This only throws when names were given and none of them resolved to a common table;
            // an empty input falls through.
            if (Util.isEmpty(tables) && !Util.isEmpty(tablesParam))
                throw new IllegalStateException("No Common tables matching your input");

            if (Util.isEmpty(luName) && Util.isEmpty(tables)) {
                tables = RefStatusCommand.ALL;
            }
        }
        CommonTableUtils.validateCommonTables(tables);

        List<CommonTableUtils.CommonTableData> requiredTables = CommonTableUtils.getCommonTables(luName, tables);

        // Tables with no population matching the LU filter are dropped by getCommonTables, so an
        // empty result here means there is nothing to sync.
        if (requiredTables.isEmpty())
            throw new IllegalStateException("No Common tables with populations matching your input");

        // Names are upper-cased and held in a case-insensitive TreeSet, so the same table given in
        // different case is checked for running jobs only once.
        Set<String> requiredTablesSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        requiredTables.forEach(t -> requiredTablesSet.add(t.tableName.toUpperCase()));

        List<String> runningJobs = CommonTableUtils.getRunningCommonTableSyncJobs(requiredTablesSet);
        if (!Util.isEmpty(runningJobs)) {
            // The message is singular for exactly one running job, and otherwise lists the table
            // names joined by commas.
            throw new CdbmsException(runningJobs.size() == 1 ? String.format("Sync job for common table '%s' is currently running", runningJobs.get(0)) : String.format("Sync jobs for the common tables %s are currently running", String.join(",", runningJobs)));
        }

        long syncInterval = DriverProperties.getInstance().BG_REF_SYNC_INTERVAL_SEC;

        // stop common area commands with similar name
        stopAllJobs(requiredTables);

        long now = Time.now();
        // The existing session map is loaded first, so sync times from earlier REF_SYNC calls in
        // this session are kept. Only the tables chosen now are overwritten, and all of them get
        // the same now value.
        RefSyncSessionState sessionState = new RefSyncSessionState(session.scope().map(Options.REF_SYNC_STATE.name(), Long.class));
        requiredTables.forEach(t -> sessionState.addTableSyncTime(t.tableName, now));
        // The state is serialized once, after every table is stamped, so each job receives the
        // same full snapshot.
        String sessionStateStr = sessionState.toJson();

        for (CommonTableUtils.CommonTableData tableJobData : requiredTables) {
            Map<String, String> args = new HashMap<>(2);
            args.put("common_table", tableJobData.tableName);
            args.put("force_sync", String.valueOf(force));
            args.put("ref_sync_session_state", sessionStateStr);
            args.put(Options.COMMON_LOCAL_TRX.name(), session.scope().string(Options.COMMON_LOCAL_TRX.name()));

            String jobUID = CommonTableUtils.createJobUID(tableJobData.tableName, JobEntity.JobType.COMMONAREA_TABLE_SYNC);

            CommonAreaConfig commonConfig = Configurator.load(CommonAreaConfig.class);
            // Recurring tables are started with BG_REF_SYNC_INTERVAL_SEC as their interval string;
            // non-recurring tables get null.
            JobsApi.start(JobEntity.JobType.COMMONAREA_TABLE_SYNC, JobEntity.JobType.COMMONAREA_TABLE_SYNC.name(),
                    jobUID, args, Affinity.from(commonConfig.SYNC_JOBS_AFFINITY),
                    tableJobData.isRecurring ? String.valueOf(syncInterval) : null, true);
            log.info("Sync job for common table {} was started (Sync force:{})", tableJobData.tableName, force);
            results.add(new Object[]{tableJobData.tableName});
        }
        // The updated map is stored only after every job has been started, so if a start throws,
        // the session keeps its previous state.
        session.scope().put(Options.REF_SYNC_STATE.name(), sessionState.map());
        return results;
    }

    /**
     * Each stop is awaited for at most 5000 ms, and a failed or timed-out wait is only logged. The
     * caller therefore goes on to start new jobs even if an old one did not confirm the stop.
     */
    private void stopAllJobs(List<CommonTableUtils.CommonTableData> requiredTables) {
        // Stop the sync job of each table, and for the common schema also the job under the bare table name
        for (CommonTableUtils.CommonTableData j : requiredTables) {
            String jobUID = CommonTableUtils.createJobUID(j.tableName, JobEntity.JobType.COMMONAREA_TABLE_SYNC);
            JobsApiResult stopResult = JobsApi.stop(JobEntity.JobType.COMMONAREA_TABLE_SYNC, JobEntity.JobType.COMMONAREA_TABLE_SYNC.name(), jobUID);

            try {
                stopResult.waitForIt(5000L);
            } catch (Exception e) {
                log.error("Failed to stop common table sync jobs " + jobUID, e);
            }
            TableSchema ts = TableSchema.parse(j.tableName);
            // For example, a table whose parsed schema is "common" also has the job keyed by its
            // bare table name stopped, in addition to the one keyed by its full name.
            if ("common".equalsIgnoreCase(ts.schemaName)) {
                jobUID = CommonTableUtils.createJobUID(ts.tableName, JobEntity.JobType.COMMONAREA_TABLE_SYNC);
                stopResult = JobsApi.stop(JobEntity.JobType.COMMONAREA_TABLE_SYNC, JobEntity.JobType.COMMONAREA_TABLE_SYNC.name(), jobUID);

                try {
                    stopResult.waitForIt(5000L);
                } catch (Exception e) {
                    log.error("Failed to stop common table sync jobs " + jobUID, e);
                }
            }
        }
    }
}
