/*
 * Runs one sync of a single instance of a logical unit type into the session's local database
 * connection and reports whether the instance was added, updated, skipped or must be deleted.
 * process saves and changes the connection's autocommit and the session's AUTO_MDB_SCOPE option,
 * then prepare compares the stored schema version. Next, doSync runs syncData under a time limit:
 * it groups populations into buckets by their order and runs each bucket's populations on a thread
 * pool. After that come delete-non-updated handling and enrichments, and finally a single commit.
 * Services built in factory read this object's state through method references while the sync
 * runs. Pool threads share the sync-occurred table set, the failed-population reference and a
 * per-thread stack of map executions.
 */
package com.jaltenor.fabric.session.sync.local;

import com.jaltenor.cdbms.events.EventType;
import com.jaltenor.cdbms.exceptions.CdbmsException;
import com.jaltenor.cdbms.exceptions.DeltaFailedToWriteErrorsException;
import com.jaltenor.cdbms.exceptions.InstanceNotFoundException;
import com.jaltenor.cdbms.exceptions.RejectedEntityException;
import com.jaltenor.cdbms.exceptions.SkipSyncException;
import com.jaltenor.cdbms.exceptions.SyncException;
import com.jaltenor.cdbms.execution.Execution;
import com.jaltenor.cdbms.execution.ExecutionService;
import com.jaltenor.cdbms.execution.MapExecutionService;
import com.jaltenor.cdbms.execution.SyncExecutionInterface;
import com.jaltenor.cdbms.execution.SyncExecutionOptions;
import com.jaltenor.cdbms.execution.dbconnection.DbConnService;
import com.jaltenor.cdbms.finder.CassandraDao;
import com.jaltenor.cdbms.finder.FinderHelper;
import com.jaltenor.cdbms.finder.PartitionedDeltaConfig;
import com.jaltenor.cdbms.finder.PartitionedDeltaService;
import com.jaltenor.cdbms.finder.queues.FinderQueueResult;
import com.jaltenor.cdbms.finder.refactor.IidFinderUtils;
import com.jaltenor.cdbms.finder.refactor.IidfProcessorUtils;
import com.jaltenor.cdbms.lut.Enrichment;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.SyncProperties;
import com.jaltenor.cdbms.lut.TableObject;
import com.jaltenor.cdbms.lut.TablePopulation;
import com.jaltenor.cdbms.lut.TablePopulationObject;
import com.jaltenor.cdbms.lut.TableStats;
import com.jaltenor.cdbms.session.SyncContext;
import com.jaltenor.cdbms.shared.GlobalProperties;
import com.jaltenor.cdbms.shared.IifProperties;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.cdbms.shared.VersionInfo;
import com.jaltenor.cdbms.shared.jdbc.delegates.SynchronizedConnection;
import com.jaltenor.cdbms.shared.logging.LogEntry;
import com.jaltenor.cdbms.shared.logging.LogEntry.Level;
import com.jaltenor.cdbms.shared.logging.MsgId;
import com.jaltenor.cdbms.shared.logging.OperationLog;
import com.jaltenor.cdbms.shared.trace.Operation;
import com.jaltenor.cdbms.shared.trace.Trace;
import com.jaltenor.cdbms.sync.PopulationCollector;
import com.jaltenor.cdbms.sync.SyncMode;
import com.jaltenor.cdbms.sync.SyncOnDemandContext;
import com.jaltenor.cdbms.sync.SyncOnDemandMode;
import com.jaltenor.cdbms.sync.TableMapExecution;
import com.jaltenor.cdbms.sync.deleteNonUpdated.DeleteNonUpdatedContext;
import com.jaltenor.cdbms.sync.deleteNonUpdated.DeleteNonUpdatedStrategy;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.common.stats.Stats;
import com.jaltenor.fabric.common.stats.Stats.Duration;
import com.jaltenor.fabric.events.EventDataContext;
import com.jaltenor.fabric.events.Events;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.FabricSessionConfig;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.common.FabricSessionException;
import com.jaltenor.fabric.session.sync.SyncExecutionService;
import com.jaltenor.fabric.session.sync.SyncResponse;
import com.jaltenor.fabric.task.FabricAbortException;
import com.jaltenor.fabric.task.FabricTask;
import com.jaltenor.loader.Loader;
import com.jaltenor.loader.LoaderResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransientConnectionException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

import org.sqlite.core.Codes;

import static com.jaltenor.cdbms.shared.Utils.getStackTrace;
import static com.jaltenor.fabric.common.TableSchema.parseSchemaName;
import static com.jaltenor.fabric.common.TableSchema.parseTableName;
import static com.jaltenor.fabric.common.Util.rte;
import static com.jaltenor.fabric.common.Util.safeExecution;
import static com.jaltenor.fabric.common.Util.unwrapCause;
import static com.jaltenor.fabric.common.stats.Stats.luPopulationSync;
import static com.jaltenor.fabric.common.stats.Stats.populationSync;
import static com.jaltenor.fabric.session.Session.sessionRunnable;
import static java.lang.String.format;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

/**
 * Each instance keeps the state of one sync in fields set by process, so an object serves a single
 * execution; run creates a fresh one and closes it afterwards.
 */
public class SyncExecution extends Execution<SyncExecutionOptions, SyncResponse> {

    /**
     * Loaded once for the class; the parallelism limit, the exception-unwrapping switch and the
     * decision-function switch are read from it.
     */
    private static final FabricSessionConfig config = Configurator.load(FabricSessionConfig.class);
    /**
     * Formatted with the schema and the root table name; isLUDBHasRecord treats any count above
     * zero as the instance being present.
     */
    private static final String LUDB_HAS_RECORD_SQL = "SELECT count(*) FROM %s.%s";
    /**
     * The schema placeholder is quoted and the LU name is bound as a parameter; getVersion reads
     * only the first row.
     */
    static final String GET_VERSION_QUERY = "select version, version_timestamp from \"%s\".\"_k2_main_info\" where lu_name = ?";
    /**
     * Per-thread stack, so each pool thread running a population sees its own map execution;
     * entries are pushed before a population runs and popped in a finally block.
     */
    private static final ThreadLocal<List<TableMapExecution>> currentThreadLocalMapExecution = new ThreadLocal<>();
    protected static Log log = Log.a(SyncExecution.class);
    private TableStats tableStats;
    /**
     * Concurrent because populations of one bucket add to it from pool threads; enrichment and the
     * sync-on-demand context read it after syncData.
     */
    Set<String> syncOccurredTables = ConcurrentHashMap.newKeySet();
    private Trace trace;
    private Trace verbose;
    /**
     * Set by needSyncSchema when no version is stored or the finder reports a first sync; it
     * selects ADD over UPDATE, and when the root table yields no rows it makes the sync fail.
     */
    private boolean firstTimeSyncingInstance = false;
    /**
     * Fallback for getCurrentMapExecution when the calling thread has no entry on its thread-local
     * stack.
     */
    private TableMapExecution currentMapExecution;
    /**
     * syncData resets it to false, and services set it through the setInstanceFound callback; it
     * is checked only after the first bucket.
     */
    private boolean instanceFound;
    /**
     * True only when prepare decided a schema sync is needed; it gates checkSchemaChanged and
     * turns off sync-on-demand filtering.
     */
    private boolean schemaChanged;
    private boolean appliedIncSync;
    private SyncExecutionOptions input;
    /**
     * Started at the top of syncLogic; remainingTime converts its elapsed milliseconds to seconds.
     */
    private LongSupplier stopWatch;
    private String instanceId;
    private LUType luType;
    protected Connection connection;
    protected Session session;
    private SyncMode syncMode;
    /**
     * Largest bucket found by intoBuckets; it caps the size of the thread pool.
     */
    private int maxPopulationsBucketSize = 0;
    /**
     * Created in syncData for each sync and shut down in doSync's finally block.
     */
    ExecutorService syncExecutor;
    /**
     * The connection's autocommit mode before the sync; when it was true this class owns the
     * commit or rollback and restores the mode afterwards.
     */
    private boolean autoCommit;
    /**
     * The session's AUTO_MDB_SCOPE value before the sync, restored in process's finally block.
     */
    private boolean autoMdbScope;
    /**
     * Upper bound on the number of threads that run populations of the same order at once.
     */
    final int parallelismLevel = config.MAX_PARALLEL_SYNC_SAME_ORDER;
    private DeleteNonUpdatedContext deleteNonUpdatedCtx;
    /**
     * The seven parameters are bound by insertEnrichmentStats; the placeholder is the schema name.
     */
    private static final String enrichmentInsertOrReplaceStatement = "INSERT OR REPLACE INTO %s._k2_objects_info " +
            "(table_name,object_name,type,start_write_time,last_write_time,time_to_populate_in_sec,version) VALUES (?,?,?,?,?,?,?)";
    /**
     * process replaces it with an empty set on each run; needToSync consults it only to log.
     */
    private Set<String> reSyncTables = new HashSet<>();


    /**
     * Services receive method references rather than values, so they see the current map
     * execution, stats and flags as they change during the sync; the schema-change check is
     * wrapped by rte because it throws SQLException.
     */
    @Override
    public ExecutionService factory(ExecutionService.Service service) {
        input = context().input();
        switch (service) {
            case CONN:
                // Lets the connection service see how many seconds of the sync timeout are left,
                // or null when there is no limit.
                return new DbConnService(context().input(), this::remainingTime);
            case SYNC:
                return new SyncExecutionService(
                        this.input,
                        this::getCurrentMapExecution,
                        this::getTableStats,
                        this::setInstanceFound,
                        this::setAppliedIncSync,
                        () -> getSyncMode().name(),
                        t -> rte(() -> checkSchemaChanged(t))
                );
            case MAP_EXECUTION:
                return new MapExecutionService(
                        this.input,
                        this::getCurrentMapExecution,
                        this::setInstanceFound
                );
            // Any other service kind falls back to the base class.
            default:
                return super.factory(service);
        }
    }

    /**
     * execute uses this to decide whether a population that was not synced still has its
     * verification saved.
     */
    public boolean isRefSync() {
        return luType.isRef();
    }

    public SyncExecution() {
        this(false);
    }

    public SyncExecution(boolean debug) { }

    /** Runs one sync and closes it (its services: the source connections, the caches). */
    static SyncResponse run(SyncExecutionOptions options) throws Exception {
        // Try-with-resources closes the execution, and with it its services, even when execute
        // throws.
        try (SyncExecution execution = new SyncExecution()) {
            return execution.execute(options);
        }
    }

    /**
     * Returns null when no timeout is set, otherwise the timeout minus whole elapsed seconds; for
     * example, a 60 s timeout after 12,700 ms gives 60 - 12 = 48, and the result turns negative
     * once the limit is passed.
     */
    private Integer remainingTime() {
        Integer timeout = input.getTimeout();
        if (timeout == null) {
            return null;
        }
        return timeout - (int) SECONDS.convert(stopWatch.getAsLong(), MILLISECONDS);
    }

    @Override
    protected SyncResponse process(SyncExecutionOptions input) throws Exception {
        this.input = input;
        this.luType = input.luType();
        this.instanceId = input.iid();
        this.session = input.session();
        // Unwraps the session connection first so the new SynchronizedConnection never wraps
        // another one; the same wrapper is stored on input so services write through it.
        this.connection = new SynchronizedConnection(unwrapSynchronizedConnection(session));
        input.setConnection(connection);
        this.syncMode = input.syncMode();
        // The trace is ended exactly once, by whichever traceDone call comes first.
        this.trace = Operation.sync.trace(luType.luName).start(input.iid());
        // Stays SKIP when doSync reports that no population synced.
        SyncResponse response = SyncResponse.SKIP;
        this.verbose = trace.verbose();
        // The context is closed at the end of syncLogic, whether or not the sync succeeds.
        deleteNonUpdatedCtx = ((FabricSession)input.session())
                .sessionSyncContext().getContext(SyncContext.ContextType.DELETE_NON_UPDATED);
        // Stays false if anything throws before prepare returns; the finally block then rolls back
        // instead of restoring autocommit.
        boolean prepared = false;
        reSyncTables = new HashSet<>();
        try {
            autoCommit = connection.getAutoCommit();
            // With autocommit off, every population's writes form one transaction, which doSync
            // commits or rolls back.
            connection.setAutoCommit(false);
            autoMdbScope = session.scope().bool(Options.AUTO_MDB_SCOPE.name());
            // AUTO_MDB_SCOPE is forced off for the duration of the sync and restored in finally
            // only if it was on before.
            session.scope().put(Options.AUTO_MDB_SCOPE.name(), false);
            prepared = prepare();
            if (doSync()) {
                // firstTimeSyncingInstance was decided in prepare, so an instance with no stored
                // version reports ADD.
                response = firstTimeSyncingInstance ? SyncResponse.ADD : SyncResponse.UPDATE;
                saveStats();
                // Finder results are handled only when something actually synced; the flag passed
                // is the proactive indicator or the async-SOR setting.
                FinderHelper.handleFinderResults(luType.luName, instanceId,
                        luType.getProactiveIndicator() || IifProperties.getInstance().isAllowAsyncSOR());
            }
            // Fired even when the response is SKIP, as long as sync mode is not OFF.
            if(input.syncMode() != SyncMode.OFF) {
                Events.fire(EventType.SyncSucceeded, new EventDataContext(luType.luName, instanceId));
            }
        } catch (InstanceNotFoundException notFound) {
            traceDone("SYNC_FAILED", notFound);
            Events.fire(EventType.SyncFailed, new EventDataContext(luType.luName, instanceId, notFound));
            if(notFound.getErrCode() == CdbmsException.ErrorCodes.NOT_FOUND_IN_SOURCE_AND_SHOULD_BE_DELETE) {
                if (GlobalProperties.getInstance().PARTIAL_INSTANCE_DELETE && (luType.getProactiveIndicator() || IifProperties.getInstance().isAllowAsyncSOR())) {
                    FinderHelper.handleFinderResults(luType.luName, instanceId, luType.getProactiveIndicator());
                }
                // Pending partitioned updates are deleted only for proactive types using
                // partitioned delta storage, and not when the session asks for a local-only sync.
                if(luType.getProactiveIndicator() && IifProperties.getInstance().getDeltaStorage() == IifProperties.DeltaType.PARTITIONED
                && !session.scope().bool(Options.SYNC_LOCAL_ONLY.name())) {
                    PartitionedDeltaService.getInstance().deleteOldUpdates(luType.luName, instanceId, Integer.MAX_VALUE);
                }
                response = SyncResponse.DELETE_INSTANCE;
                return response;
            } else {
                handleDeltaError();
                throw notFound;
            }
        } catch (Exception e) {
            // Aborts are rethrown as they are, with no SyncFailed event and no delta error
            // handling.
            FabricAbortException abortedEx = Util.unwrapCause(e, FabricAbortException.class);
            if (abortedEx != null) {
                log.info(String.format("Sync [%s.%s] was aborted.", luType, instanceId));
                throw e;
            }
            // A rejection anywhere in the cause chain still gets its finder results handled, and
            // the unwrapped rejection is thrown instead of the wrapper.
            RejectedEntityException rejectedEx = Util.unwrapCause(e, RejectedEntityException.class);
            if (rejectedEx != null){
                FinderHelper.handleFinderResults(luType.luName, instanceId,
                        luType.getProactiveIndicator() || IifProperties.getInstance().isAllowAsyncSOR());
                traceDone("SYNC_FAILED", rejectedEx);
                throw rejectedEx;
            } else if (isSkipSync(e)) {
                traceDone("SYNC_SKIPPED");
                response = SyncResponse.SKIP;
            } else {
                // The event is skipped only when an exception came after the response had already
                // been set to ADD or UPDATE, for example from saveStats or finder handling.
                if (!response.synced() || response == SyncResponse.SKIP) {
                    Events.fire(EventType.SyncFailed, new EventDataContext(luType.luName, instanceId, e));
                }
                // handleError returns normally only for an ignored source-connection failure,
                // which leaves the response as SKIP; otherwise it rethrows.
                handleError(e);
            }
        } finally {
            // Cleanup order: drop the loader, post finder results, close the trace (a no-op if
            // already closed), restore autocommit or roll back, restore the scope option, then
            // drop the delta log.
            CassandraDao.removeLoader();
            FinderHelper.post(luType.luName, instanceId);
            traceDone();
            if (autoCommit) {
                // Only a failure before prepare returned leads to a rollback here; in that branch
                // autocommit is not switched back on.
                if (!prepared) {
                    rollback();
                } else {
                    safeExecution(() -> connection.setAutoCommit(true));
                }
            }
            if (autoMdbScope) {
                session.scope().put(Options.AUTO_MDB_SCOPE.name(), true);
            }

            IidfProcessorUtils.removeGetDeltaLog(luType.luName, instanceId);
        }
        return response;
    }

    /**
     * Synchronized, and it nulls the trace, so later calls do nothing. For example, doSync's
     * "SYNC_FAILED" wins over the later call from handleError.
     */
    private synchronized void traceDone(Object... params) {
        if (trace != null) {
            trace.done(params);
            trace = null;
        }
    }

    @Override
    protected String description(SyncExecutionOptions input) {
        return String.format("%s.%s", input.luType().luName, input.iid());
    }

    protected FabricTask.Type taskType() {
        return FabricTask.Type.SYNC;
    }

    /**
     * Avoids wrapping a SynchronizedConnection inside another one when the session already hands
     * one out.
     */
    private Connection unwrapSynchronizedConnection(Connection conn) throws SQLException {
        return conn.isWrapperFor(SynchronizedConnection.class) ?
                conn.unwrap(SynchronizedConnection.class).underlyingConnection() : conn;
    }

    /**
     * Walks the whole cause chain, so a skip wrapped by any number of other exceptions is still
     * recognized.
     */
    private boolean isSkipSync(Exception e) {
        Throwable cause = e;
        while (Objects.nonNull(cause)) {
            if (cause instanceof SkipSyncException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Does nothing without a stats object; SQL failures are logged and not rethrown, so a
     * completed sync still reports success.
     */
    private void saveStats() {
        if (tableStats == null) return;
        try {
            verbose.print("Saving stats");
            tableStats.saveStats();
            verbose.print("Stats saved");
        } catch (SQLException e) {
            verbose.print(e);
            log.warn("Saving stats exceptions", e);
        }
    }

    /**
     * Always returns true when it returns; only an exception leaves the caller's prepared flag
     * false.
     */
    private boolean prepare() throws SQLException {

        VersionInfo versionInfo = getVersion(luType.luName);
        // A stored timestamp older than the LU type's last sync timestamp forces a full sync; for
        // example, stored 1000 against last 2000 switches the mode to FORCE.
        if (versionInfo.timestamp < luType.lastSyncTimestamp) {
            syncMode = SyncMode.FORCE;
        }
        if (needSyncSchema(versionInfo)) {
            schemaChanged = true;
            verbose.print("Need schema change");
            log.debug("Sync schema for lutype {}", luType.luName);
            // Writes the current version row inside the open transaction, so it is committed or
            // rolled back together with the synced data.
            initInstance(instanceId);
        }
        return true;
    }

    private void initInstance(String iid) throws SQLException {
        setSchemaVersion(luType.luName, iid, luType.getVersion(), luType.versionTimestamp);
    }

    /**
     * Synchronized access to the session connection; needSyncSchema treats a result of 0 as no
     * schema stored yet.
     */
    protected synchronized long version() {
        return session.connection().version(luType.luName);
    }

    /**
     * True means a schema sync is needed: either a first-time instance, or a stored schema older
     * than the LU type's schema.
     */
    private boolean needSyncSchema(VersionInfo versionInfo) throws SQLException {
        long version = version();
        //REF syncs that can't have instances only check for a newer schema
        if (version != 0 && luType.isRef() && Util.isEmpty(luType.ludbEntityIDColumnObject.ludbObjectName))
            return luType.hasNewerSchema(versionInfo.timestamp);

        // A zero version or a finder first-sync report marks the instance as first-time and always
        // needs a schema sync.
        if (version == 0 || IidFinderUtils.finderFirstSync(connection, luType.luName, luType.ludbEntityIDColumnObject.ludbObjectName)) {
            firstTimeSyncingInstance = true;
        } else {
            return luType.hasNewerSchema(versionInfo.timestamp);
        }
        return true;
    }

    /**
     * Records delta errors and closes the trace. A failure to write delta errors replaces the
     * original exception; any other failure here is only logged and the original is rethrown.
     */
    private void handleError(Exception e) throws Exception {
        try {
            handleDeltaError();
            traceDone("SYNC_FAILED", e);
            SyncException syncEx = Util.unwrapCause(e, SyncException.class);
            // Returns without throwing only when the source connection failed and the session
            // option asks to ignore source exceptions.
            if ((syncEx != null) && ignoreFailSync(syncEx)) return;
        } catch (DeltaFailedToWriteErrorsException ex) {
            log.warn("Got exception: {} (while handling exception {})", ex.getMessage(), e.getMessage(), e);
            throw ex;
        } catch (Exception ee) {
            log.warn("Got exception: {} (while handling exception {})", ee.getMessage(), e.getMessage(), ee);
        }
        throw e;
    }

    /**
     * Acts only for proactive types with partitioned delta storage, excluding k2_ref, that have
     * pending updates, and never for local-only syncs; any failure is wrapped in
     * DeltaFailedToWriteErrorsException.
     */
    private void handleDeltaError() throws DeltaFailedToWriteErrorsException {
        if(session.scope().bool(Options.SYNC_LOCAL_ONLY.name())) return;
        try {
            boolean partitionedDelta = luType.getProactiveIndicator() && IifProperties.getInstance().getDeltaStorage() == IifProperties.DeltaType.PARTITIONED;
            if(partitionedDelta && !luType.luName.equals("k2_ref") && PartitionedDeltaService.getInstance().hasUpdates(luType.luName, instanceId)) {
                // With SYNC_FAILURE_RETRIES_NUM at 3, retry counts 0 and 1 are incremented, and at
                // count 2 the updates move to the error table.
                if(PartitionedDeltaService.getInstance().getSyncRetriesNum(luType.luName, instanceId) >= Configurator.load(PartitionedDeltaConfig.class).SYNC_FAILURE_RETRIES_NUM - 1) {
                    insertDeltaFailures();
                } else {
                    PartitionedDeltaService.getInstance().incSyncRetries(luType.luName, instanceId);
                }
            }
        } catch (Exception e) {
            throw new DeltaFailedToWriteErrorsException(e);
        }
    }

    /**
     * Copies each pending update (offset, update time and message as JSON) into _k2_delta_errors
     * and then deletes the pending updates; INSERT OR IGNORE skips rows already present.
     */
    private void insertDeltaFailures() {
        try (Stream<FinderQueueResult> finderQueueResultStream = PartitionedDeltaService.getInstance().readAllUpdates(luType.luName, instanceId, false)) {
            String sql = "INSERT OR IGNORE INTO " + luType.luName + "._k2_delta_errors VALUES(?,?,?)";
            rte(() -> connection.setAutoCommit(false));
            finderQueueResultStream.forEach(res -> {
                rte(() -> JdbcUtil.execute(connection, sql, res.getKafkaOffset(), res.getUpdateTime(), IidfProcessorUtils.toJson(res.getTriggeredMessage())));
            });
            // Under JDBC rules, turning autocommit back on commits the open transaction, including
            // the inserted error rows, before the pending updates are deleted.
            rte(() -> connection.setAutoCommit(true));
            rte(() -> PartitionedDeltaService.getInstance().deleteOldUpdates(luType.luName, instanceId, Integer.MAX_VALUE));
        }
    }

    /**
     * Both conditions must hold: a source connection failure, shown by the error code or a
     * transient-connection cause, and the IGNORE_SOURCE_EXCEPTION option set on the session.
     */
    private boolean ignoreFailSync(SyncException ex) {
        boolean failedToConnect = ((ex.getErrCode() == CdbmsException.ErrorCodes.FAILED_CONNECTING_TO_SOURCE) || (ex.getCause() instanceof SQLTransientConnectionException));
        return failedToConnect && session.scope().bool(Options.IGNORE_SOURCE_EXCEPTION.name());
    }

    /**
     * When no row matches, the VersionInfo keeps its defaults; a generic SQLITE_ERROR is also
     * turned into those defaults, and any other SQL error code is rethrown.
     */
    protected VersionInfo getVersion(String luName) throws SQLException {
        VersionInfo versionInfo = new VersionInfo();
        String query = format(GET_VERSION_QUERY, Utils.getSchemaName(luName));
        try (PreparedStatement stmt = connection.prepareStatement(query)) {
            stmt.setString(1, luName);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // The stored version is read as a long and narrowed to int.
                    versionInfo.number = (int) rs.getLong(1);
                    versionInfo.timestamp = rs.getLong(2);
                }
            }
        } catch (SQLException e) {
            if (e.getErrorCode() != Codes.SQLITE_ERROR)
                throw e;
        }
        return versionInfo;
    }

    /**
     * INSERT OR REPLACE lets a repeated schema sync overwrite the previous row instead of failing.
     */
    protected void setSchemaVersion(String luName, String iid, long version, long timestamp) throws SQLException {
        String sql = "INSERT OR REPLACE INTO " + Utils.getSchemaName(luName) + "._k2_main_info(lu_name, version, instance_id, version_timestamp) VALUES (?,?,?,?)";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, luName);
            stmt.setLong(2, version);
            stmt.setString(3, iid);
            stmt.setLong(4, timestamp);
            stmt.execute();
        }
    }

    /**
     * The delete-non-updated pass runs only when syncData succeeds, but its context is always
     * closed. The operation log is marked successful only on success, and enrichments run after
     * the log is closed.
     */
    private boolean syncLogic() throws Exception {
        stopWatch = Time.stopWatch();
        boolean syncOccurred;
        try (OperationLog op = new OperationLog(format("Sync %s.%s", luType.luName, instanceId), log, true)) {
            try {
                syncOccurred = syncData();
                deleteNonUpdated();
            } finally {
                deleteNonUpdatedCtx.close();
            }
            op.success();
        }
        enrichment();
        return syncOccurred;
    }

    private boolean doSync() throws Exception {
        String msg = "SYNC_DONE";
        // Timed under a key of the LU name and sync mode; the duration is recorded only on
        // success.
        Duration luSyncDuration = Stats.start(luType.luName + "_" + syncMode.name());
        try {
            preSyncTables();
            boolean syncOccurred = syncWithTimeLimit();
            postSyncTables(syncOccurred);
            this.trace.print("Committing...");
            // Commits only when the connection was originally in autocommit mode; otherwise the
            // caller's transaction is left open.
            if (autoCommit) {
                connection.commit();
            }
            luSyncDuration.done(luPopulationSync);
            return syncOccurred;
        } catch (Exception e) {
            // The message chosen here closes the trace in finally, before process's own traceDone
            // call can.
            if (isSkipSync(e)) {
                msg = "SYNC_SKIPPED";
            } else {
                msg = "SYNC_FAILED";
            }

            // rollback acts only when this class owns the transaction.
            rollback();
            throw e;
        } finally {
            shutdownSyncThreadPool();
            traceDone(msg);
        }
    }

    /**
     * A null timeout is passed as 0. Any failure that happens after the task timed out is replaced
     * by an SQLTimeoutException that carries the original as suppressed.
     */
    private boolean syncWithTimeLimit() throws Exception {
        int timeout = input.getTimeout() == null ? 0 : input.getTimeout();
        FabricTask task = context().task();
        try (AutoCloseable ignored = task.timeout(timeout)) {
            return syncLogic();
        } catch (Exception e) {
            if (task.isTimeout()) {
                SQLTimeoutException exception = new SQLTimeoutException(
                        String.format("Sync execution exceeded the time limit (%s sec)", timeout));
                exception.addSuppressed(e);
                throw exception;
            }
            throw e;
        }
    }

    /**
     * Does nothing when the caller owns the transaction; the rollback runs through safeExecution.
     */
    private void rollback() {
        if (autoCommit) {
            safeExecution(() -> connection.rollback());
        }
    }

    /**
     * invokeAll has already waited for every task, so shutdown only releases the pool's threads.
     */
    private void shutdownSyncThreadPool() {
        if (syncExecutor != null) {
            syncExecutor.shutdown();
        }
    }

    /**
     * REF types, WS types and the isFdbOne case return early. For the rest, the blacklist is
     * checked on first-time syncs and appliedIncSync is reset; services may set it again during
     * the sync.
     */
    private void preSyncTables() throws Exception {
        log.debug("Trying sync {}:{} from source", luType.luName, instanceId);
        if (luType.isRef() || luType.isWs()) {
            log.debug("Skip preSync, {} {} is WS or REF", luType.luName, instanceId);
            return;
        }

        if(Utils.isFdbOne) {
            log.debug("Skip preSync for Postgres");
            return;
        }

        // blacklist tables cache
        if (firstTimeSyncingInstance && !IidFinderUtils.validateInstance(luType.luName, luType.iidProp.enabled, instanceId)) {
            throw new SyncException("Can't get instance from black list");
        }

        // incremental sync tables cache
        setAppliedIncSync(false);
        luType.reloadForGlobals();
    }

    /**
     * When incremental sync was applied, waits for the loader and throws if it failed; doSync then
     * rolls back the whole transaction.
     */
    private void postSyncTables(boolean syncOccurred) {
        // incremental sync tables cache
       if (appliedIncSync && !Utils.isFdbOne) {
            Loader loader = CassandraDao.getLoader();
            LoaderResult succeeded = loader.join();
            if (!succeeded.passed()) {
                throw new SyncException("an error occurred while try to update Finder cache tables");
            }
        }
        if (syncOccurred) {
            log.info("{}:{} was synced from source", luType.luName, instanceId);
        } else {
            log.debug("No need to sync {}:{} from source", luType.luName, instanceId);
        }
    }

    /**
     * Runs only type-6 enrichments whose table synced in this run. A failing enrichment propagates
     * before its stats row is written, and its table name is still cleared from the service.
     */
    private void enrichment() throws ReflectiveOperationException, InterruptedException, SQLException {

        for (Enrichment enrichment : luType.ludbEnrichmentItems) {
            String tableName = enrichment.k2StudioName;
            // For example, an enrichment on a table that needToSync skipped does not run, even in
            // a FORCE run where other tables synced.
            if ((enrichment.k2StudioType == 6) && syncOccurredTables.contains(tableName)) {
                String enrName = enrichment.columnName;
                verbose.print("enrichment", enrName, "table name", tableName);
                SyncExecutionService service = context().getService(ExecutionService.Service.SYNC);
                long startTime = System.currentTimeMillis();
                service.startStatisticsMeasurement(enrichment);
                service.setEnrichmentTableName(tableName);
                try {
                    enrichment.execute(this);
                } finally {
                    service.setEnrichmentTableName(null);
                }
                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;
                // REF table names carry their schema, so the stats row goes to that schema; other
                // types use the LU name.
                String s = luType.isRef() ? parseSchemaName(tableName) : (luType.luName);
                insertEnrichmentStats(enrName, tableName, startTime, endTime, duration, s, luType.getVersion());
                service.endsStatisticsMeasurement();
            }
        }
    }

    /**
     * Converts milliseconds to seconds with a fraction; for example, 2,350 ms is stored as 2.35.
     * The type column is always 10.
     */
    public void insertEnrichmentStats(String enrichmentName, String tableName, long startTime, long endTime, long duration, String schemeName, long version) throws SQLException {
        String insertStmt = String.format(enrichmentInsertOrReplaceStatement, schemeName);

        double durationInSec = ((double)duration)/1000;
        int type = 10;
        try (PreparedStatement stmt = connection.prepareStatement(insertStmt) ) {
            stmt.setString(1, parseTableName(tableName));
            stmt.setString(2, enrichmentName);
            stmt.setInt(3, type);
            stmt.setLong(4, startTime);
            stmt.setLong(5, endTime);
            stmt.setDouble(6, durationInSec);
            stmt.setLong(7, version);
            stmt.execute();
        }
    }
    /**
     * The first bucket runs alone so the instance-found check can stop the sync early; the
     * remaining buckets then run in order, with an abort check before each one.
     */
    private boolean syncData() throws Exception {
        boolean syncOccurred = false;
        List<TablePopulation> populations = filterPopulations(luType.getPopulationCollection());
        instanceFound = false;
        Set<String> truncatedTablesByTableFlag = ConcurrentHashMap.newKeySet();
        String rootTableName = null;
        if (!populations.isEmpty()) {
            List<List<TablePopulation>> populationBuckets = intoBuckets(populations);
            initialSyncThreadsPool();
            // The root table is taken from the first population of the lowest-order bucket; an
            // empty string means there is none.
            rootTableName = populationBuckets.isEmpty() ||
                    populationBuckets.get(0).isEmpty() ? "" : populationBuckets.get(0).get(0).getTableObject().k2StudioObjectName;
            // Sets a fallback map execution before any population runs, so callers on threads
            // without a thread-local entry still get one.
            TableMapExecution tableMapExecution = new TableMapExecution(populations.get(0), this, null);

            prepareForMapExecution(tableMapExecution);
            // remove(0) takes the first bucket out, so the loop below covers only the later
            // buckets.
            syncOccurred = syncPopulationGroup(populationBuckets.remove(0), truncatedTablesByTableFlag);
            // Only the first bucket decides whether the instance was found; later buckets do not
            // change this check.
            if (!instanceFound) handleInstanceNotFound(populations, syncOccurred, rootTableName);

            for (List<TablePopulation> popGroup : populationBuckets) {
                if (context().task().isAborted()) throw new FabricAbortException("Sync execution was aborted.");
                syncOccurred |= syncPopulationGroup(popGroup, truncatedTablesByTableFlag);
            }
        }
        // Non-REF types record each synced table in the session's sync-on-demand context.
        if(!luType.isRef()) {
            syncOccurredTables.forEach(t -> ((SyncOnDemandContext) (((FabricSession) input.session()).getSyncContext())
                    .getContext(SyncContext.ContextType.SYNC_ON_DEMAND)).addSyncedTable(luType.luName, t));
        }
        return syncOccurred;
    }

    /**
     * Expects populations sorted by ascending order. For example, orders 1,1,2,3,3 give buckets of
     * sizes 2, 1 and 2, with a maximum of 2. A population whose order is not above the current one
     * joins the current bucket, so orders 2,1 form a single bucket.
     */
    private List<List<TablePopulation>> intoBuckets(List<TablePopulation> populations) {
        List<List<TablePopulation>> buckets = new ArrayList<>();
        List<TablePopulation> tmpBucket = new ArrayList<>();
        int currentOrder = 0;
        for (TablePopulation p : populations) {
            if (p.gettablePopulationOrder() > currentOrder) {
                if (!tmpBucket.isEmpty()) {
                    maxPopulationsBucketSize = Math.max(maxPopulationsBucketSize, tmpBucket.size());
                    buckets.add(new ArrayList<>(tmpBucket));
                    tmpBucket.clear();
                }
                currentOrder = p.gettablePopulationOrder();
            }
            tmpBucket.add(p);
        }
        if (!tmpBucket.isEmpty()) {
            maxPopulationsBucketSize = Math.max(maxPopulationsBucketSize, tmpBucket.size());
            buckets.add(new ArrayList<>(tmpBucket));
        }
        return buckets;
    }

    private void initialSyncThreadsPool() {
        // At least one thread and at most the parallelism limit; for example, a largest bucket of
        // 5 with a limit of 4 gives 4 threads.
        int threadsCount = Math.min(maxPopulationsBucketSize, parallelismLevel);
        syncExecutor = getExecutor(Math.max(1, threadsCount));
    }

    /**
     * A single thread uses DirectExecutorService.INSTANCE; otherwise a new fixed pool is built for
     * this sync.
     */
    private ExecutorService getExecutor(int nThreads) {
        return nThreads == 1 ? DirectExecutorService.INSTANCE : Executors.newFixedThreadPool(nThreads);
    }

    /**
     * The list is created lazily for each thread and grows when map executions nest on that
     * thread.
     */
    private static void addCurrentMapExecution(TableMapExecution mapExec) {
        List<TableMapExecution> m = currentThreadLocalMapExecution.get();
        if (m == null) {
            m = new ArrayList<>(1);
            currentThreadLocalMapExecution.set(m);
        }
        m.add(mapExec);
    }

    /**
     * Pops the top entry, and clears the ThreadLocal entirely when the last one goes, so pool
     * threads do not keep old map executions.
     */
    private static void removeCurrentMapExecution() {
        List<TableMapExecution> m = currentThreadLocalMapExecution.get();
        if (m != null) {
            int s = m.size();
            if (s > 1) {
                m.remove(s - 1);
            } else {
                currentThreadLocalMapExecution.remove();
            }
        }
    }    
    /**
     * Prefers the top of the calling thread's stack and falls back to the shared field set by
     * prepareForMapExecution.
     */
    public TableMapExecution getCurrentMapExecution() {
        TableMapExecution currMap = null;
        List<TableMapExecution> m = currentThreadLocalMapExecution.get();
        if (!Util.isEmpty(m)) {
            currMap = m.get(m.size() - 1);
        }
        return (currMap != null) ? currMap : currentMapExecution;
    }

    /**
     * Each population becomes a child task; the first failure is stored, later tasks return at
     * once, and after all tasks end the failure is saved to the table and rethrown with its LU,
     * table and population.
     */
    private boolean syncPopulationGroup(List<TablePopulation> popGroup, Set<String> truncatedTablesByTableFlag) throws Exception {
        AtomicInteger syncOccurred = new AtomicInteger(0);
        List<Callable<Object>> tasks = new ArrayList<>(popGroup.size());
        AtomicReference<SyncPopulationExecutionContext> failedSyncPopulationExecutionContext = new AtomicReference<>();
        for (TablePopulation population : popGroup) {
            FabricTask.Builder builder = context().task().child();
            Runnable task = sessionRunnable(() -> {
                String s = format("Sync population  - %s.%s (table: %s, population: %s)", luType.luName, instanceId, population.getTableObject().k2StudioObjectName, population.getPopulationName());
                rte(() -> {
                    // Aborting the child task aborts the whole sync context.
                    try (FabricTask child = builder.onAbort(context()::abort).type(FabricTask.Type.SYNC_POPULATION).description(s).build()) {
                        // Once a sibling has failed, the remaining populations return without
                        // running.
                        if (failedSyncPopulationExecutionContext.get() != null) return null;
                        String debugID = luType.luName + "." + population.getLudbObjectName() + "." + population.getPopulationName();
                        TableMapExecution mapExec = new TableMapExecution(population, this, debugID);
                        addCurrentMapExecution(mapExec);
                        try {
                            boolean res = execute(population, truncatedTablesByTableFlag, failedSyncPopulationExecutionContext);
                            if (res) {
                                syncOccurred.incrementAndGet();
                            }
                            return res;
                        } finally {
                            removeCurrentMapExecution();
                        }
                    }
                });
            });
            // Executors.callable makes each runnable return null, so invokeAll can accept it.
            tasks.add(Executors.callable(task));
        }
        // Blocks until every task ends; the futures are not read, because failures arrive through
        // the shared reference.
        syncExecutor.invokeAll(tasks);
        SyncPopulationExecutionContext failed = failedSyncPopulationExecutionContext.get();
        if (failed != null) {
            // Switches the fallback map execution to the failed one, so services report against
            // the population that failed.
            prepareForMapExecution(failed.mapExecution);
            // update failed population
            saveSyncError(failed.population.getTableObject(), failed.population.getPopulationName(), getSyncErrorText(failed.exception));
            String location = String.format("[LU:%s, TABLE:%s, POPULATION:%s]", failed.population.getLuName(), failed.population.getLudbObjectName(), failed.population.getPopulationName());
            throw new Exception(failed.exception.getMessage() + " from population " + location, failed.exception);
        }
        // True when at least one population in the bucket synced.
        return syncOccurred.get() > 0;
    }

    /**
     * perform a sync on a population
     *
     * @param population                             The population to sync
     * @param truncatedTablesByTableFlag             The values to filter already truncated tables
     * @param failedSyncPopulationExecutionContext   The synchronized error storage
     * @return                                       true in case the population was synced, false otherwise
     */
    public boolean execute(TablePopulation population, Set<String> truncatedTablesByTableFlag, AtomicReference<SyncPopulationExecutionContext> failedSyncPopulationExecutionContext) {
        // Stays positive only while the population has not been verified; after the pre-sync
        // verify it becomes -1, which stops the post-sync REF verify below.
        long verifyTime = Time.now();
        TableObject currentTableObject = population.getTableObject();
        String populationName = population.getPopulationName();
        String tableName = currentTableObject.k2StudioObjectName;
        boolean syncOccurred = false;
        try {
            if (needToSync(population)) {
                // Delete-non-updated preparation must happen before any row is written by this
                // population.
                if (currentTableObject.getSyncProperties().deleteNonUpdated()) {
                    prepareForDeleteUntouched(currentTableObject);
                }
                currentTableObject.verifyPopulation(connection, populationName, verifyTime, true);
                verifyTime = -1;
                Duration syncPopulationDuration = null;
                if (!Util.isEmpty(populationName)) {
                    syncPopulationDuration = Stats.start(population.getLuName() + "." + population.getLudbObjectName() + "." + populationName);
                }
                verbose.print("population", population.getLudbObjectName(), populationName);
                // Truncation happens after verification and before syncSelf writes the new rows.
                truncate(truncatedTablesByTableFlag, population, tableName);
                log.debug("syncData on {} {} {}", tableName, populationName, population.gettablePopulationOrder());
                population.syncSelf(connection, context().getService(ExecutionService.Service.SYNC));
                syncOccurred = true;
                // REF table names are stored schema-qualified, which is the form enrichment
                // compares against.
                syncOccurredTables.add(luType.isRef() ? TableSchema.concat(currentTableObject.schemaName, tableName) : tableName);
                verbose.print("synced", tableName);
                if (syncPopulationDuration != null) {
                    syncPopulationDuration.done(populationSync);
                }
            } else {
                // The current map execution is told that it ended without a sync.
                getCurrentMapExecution().debugEndWithoutSync();
            }
            // The last population of a table triggers deletion of untouched rows, whether or not
            // it synced itself.
            if (population.isLastInTable()) {
                deleteUntouchedRows(population.getTableObject());
            }
        } catch (Exception e) {
            // When the config switch is set, the aborted-transaction wrapper is peeled off first,
            // so the stored error shows the first real cause.
            Exception cause = config.UNWRAP_REAL_SYNC_EXCEPTION ? unwrapRealException(e) : e;
            // compareAndSet keeps only the first failure; later failures in the bucket are dropped
            // without a log line.
            if (failedSyncPopulationExecutionContext.compareAndSet(null,
                    new SyncPopulationExecutionContext(population, getCurrentMapExecution(), cause))) {
                log.warn("Failed to run population {}", populationName);
            }
        }
        // A REF population that was skipped, or that failed before its first verify, is verified
        // with false; a failure here is recorded like a sync failure.
        if (verifyTime > 0 && isRefSync()) {
            try {
                currentTableObject.verifyPopulation(connection, populationName, verifyTime, false);
            } catch (Exception e) {
                failedSyncPopulationExecutionContext.compareAndSet(null,
                        new SyncPopulationExecutionContext(population, getCurrentMapExecution(), e));
                log.warn("Failed to save verifyPopulation for population {}", populationName);
            }
        }
        return syncOccurred;
    }

    /**
     * Descends while the message contains the aborted-transaction text and a cause exists; a
     * non-Exception throwable at the end is wrapped in an Exception.
     */
    private static Exception unwrapRealException(Exception e) {
        Throwable t = e;
        while (t.getMessage() != null && t.getMessage().contains("current transaction is aborted, commands ignored until end of transaction block") && t.getCause() != null)
            t = t.getCause();
        return (t instanceof Exception) ? (Exception) t : new Exception(t);
    }

    /**
     * Full-text-search tables are rejected. The strategy is created once per table and schema and
     * prepared before each population of that table writes.
     */
    private void prepareForDeleteUntouched(TableObject currentTableObject) throws SQLException {
        if (currentTableObject.isFullTextSearch()) {
            throw new IllegalStateException(String.format("The non-updated delete mode is not available for 'full text search' tables (Table: %s)", currentTableObject.ludbObjectName));
        }
        DeleteNonUpdatedStrategy du = deleteNonUpdatedCtx.computeIfAbsentDeleteNonUpdatedStrategy(new TableSchema(currentTableObject.ludbObjectName, currentTableObject.schemaName));
        du.prepare();
    }

    /**
     * Uses only a strategy already created by prepareForDeleteUntouched; a table without one is
     * left alone.
     */
    private void deleteUntouchedRows(TableObject currentTableObject) {
        if (deleteNonUpdatedCtx != null) {
            DeleteNonUpdatedStrategy strategy = deleteNonUpdatedCtx.getDeleteNonUpdatedStrategy(new TableSchema(currentTableObject.ludbObjectName, currentTableObject.schemaName));
            if (strategy != null) safeExecution(strategy::deleteNonUpdated);
        }
    }

    /**
     * Runs after syncData, for every strategy collected during the sync, each call going through
     * safeExecution.
     */
    private void deleteNonUpdated() {
        deleteNonUpdatedCtx.getAllDeleteNonUpdatedStrategy().forEach(s -> safeExecution(s::deleteNonUpdated));
    }

    /**
     * get the text of sync error to be saved in the internal table
     *
     * @param ex the exception that was thrown
     * @return the relevant text of the reason that caused the population to throw the error
     */
    private static String getSyncErrorText(Throwable ex) {
        // An interruption anywhere in the cause chain is saved as a short text; anything else is
        // saved as the full stack trace.
        String errorMsg;
        if (unwrapCause(ex, InterruptedException.class) != null) {
            errorMsg = "Sync was interrupted";
        } else {
            errorMsg = getStackTrace(ex);
        }
        return errorMsg;
    }

    /**
     * save the error that was thrown by the population
     *
     * @param currentTableObject the table of the failed population
     * @param populationName     the name of the failed population
     * @param errorMsg           the error text to save
     */
    protected void saveSyncError(TableObject currentTableObject, String populationName, String errorMsg) {
        // A failure to save is only logged, so the caller still throws the original population
        // error.
        try {
            currentTableObject.saveSyncPopulationError(connection, populationName, errorMsg);
        } catch (SQLException e) {
            log.error("Failed to save sync error", e);
        }
    }

    /**
     * The expected result of this method is to report the nota found instance and depended from sync-delete option
     *
     * @param populations       The list of populations on the luType
     * @param syncOccurredOnRoot        true in case the sync occurred on root, false otherwise
     * @param rootTableName     The name of the root table
     */
    private void handleInstanceNotFound(List<TablePopulation> populations, boolean syncOccurredOnRoot, String rootTableName) {
        // REF types are never reported as missing. reportIfInstanceNotFound always throws, so the
        // first-time check runs only when the root population did not sync.
        if (luType.isRef()) {
            return;
        }
        //If no records by iid were found from root table, and no root sync population or sync didn't occured.
        if (Util.isEmpty(rootTableName) || (!isLUDBHasRecord(luType.luName, rootTableName))) {
            // An instance counts as missing when there is no root table or the root table has no
            // rows after the first bucket.
            if (syncOccurredOnRoot) reportIfInstanceNotFound(luType.deleteEntityIfNotExists);
            if (firstTimeSyncingInstance) {
                throw new FabricSessionException(String.format("First time sync of '%s:%s' failed, sync of root table didn't occurred.", luType.luName, instanceId));
            }
        }
    }

    /**
     * Synchronized because populations of one bucket call it from several threads. The table flag
     * (truncate before sync, or the delete method All) truncates a table once per sync, by whichever
     * population reaches it first. The population flag truncates every time that population syncs,
     * even if the table was already truncated.
     */
    synchronized void truncate(Set<String> truncatedTablesByTableFlag, TablePopulation population, String tableName) throws SQLException {
        boolean shouldBeTruncate = false;
        SyncProperties table = population.getTableObject().getSyncProperties();
        // The check and the add happen inside one synchronized call, so only one population of a
        // bucket truncates the table under the table-level flag.
        if (!truncatedTablesByTableFlag.contains(tableName) && (table.getTruncateBeforeSync() || table.deleteMethod == SyncProperties.DeleteMethod.All)) {
            shouldBeTruncate = true;
            truncatedTablesByTableFlag.add(tableName);
        }
        if (population.getSyncProperties().getTruncateBeforeSync()) {
            shouldBeTruncate = true;
        }
        if (shouldBeTruncate) {
            TableObject to = population.getTableObject();
            verbose.print("truncate", to.k2StudioObjectName);
            to.truncate(connection);
        }
    }

    /**
     * Schema and table names are formatted into the SQL; any SQL error counts as no record.
     */
    private boolean isLUDBHasRecord(String schema, String rootTableName) {
        String query = String.format(LUDB_HAS_RECORD_SQL, schema, rootTableName);
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            rs.next();
            return rs.getInt(1) > 0;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Adapts a population to NeedToSync.Candidate; each answer is computed only when NeedToSync
     * asks for it, so skipped checks cost nothing.
     */
    private NeedToSync.Candidate syncCandidate(TablePopulation population) {
        return new NeedToSync.Candidate() {
            @Override
            public SyncProperties.SyncMethod syncMethod() {
                return population.getSyncProperties().getSyncMethod();
            }

            @Override
            public boolean execDecisionFunction() throws InterruptedException, ReflectiveOperationException {
                return ((TablePopulationObject) population).execDecisionFunction(SyncExecution.this);
            }

            @Override
            public SyncMode syncMode() {
                return SyncExecution.this.syncMode;
            }

            @Override
            public boolean isTimeIntervalPassed() throws SQLException {
                return population.getTableObject().isItTimeToSyncPopulationWithSource(SyncExecution.this.connection, population.getPopulationName());
            }

            @Override
            public boolean isSchemaChanged() throws SQLException {
                return SyncExecution.this.checkSchemaChanged(population);
            }
        };
    }

    /**
     * Check order: the decision-function config delegates the whole decision, then FORCE, then the
     * first-time decision function, then ON mode with the population's sync method, and finally
     * the schema-change check.
     */
    protected boolean needToSync(TablePopulation population) throws Exception {
        if (reSyncTables.contains(population.getParentObjectName())) {
            log.info("Resync population {} in table {} due to MdbF reSyncTables", population.getPopulationName(), population.getParentObjectName());
        }

        if (config.SYNC_BY_DECISION_FUNCTION) {
            return NeedToSync.check(syncCandidate(population));
        }

        if (syncMode == SyncMode.FORCE) {
            return true;
        }

        // For example, a first-time sync whose decision function returns false skips the
        // population even if its schema changed.
        if (firstTimeSyncingInstance) {
            SyncProperties.SyncMethod syncMethod = population.getSyncProperties().getSyncMethod();
            if (syncMethod == SyncProperties.SyncMethod.DecisionFunction) {
                return ((TablePopulationObject) population).execDecisionFunction(this);
            }
        }

        if ((syncMode == SyncMode.ON) && ((TablePopulationObject) population).needToSyncBySyncMethod(connection, this)) {
            return true;
        }

        return checkSchemaChanged(population);
    }

    /**
     * Needs both a schema sync for this run and a changed version stored for this table and
     * population.
     */
    private boolean checkSchemaChanged(TablePopulation population) throws SQLException {
        return schemaChanged && population.getTableObject().hasVersionChanged(connection, population.getPopulationName());
    }

    /**
     * Report the error of instance can't be found and handle exception depending what is the outcome by option
     *
     * @param shouldBeDelete the indication to decide if exception should be report as we can't find the instance
     */
    public void reportIfInstanceNotFound(boolean shouldBeDelete) {
        LogEntry entry = new LogEntry(Level.ERROR, MsgId.INSTANCE_MISSING);
        SyncExecutionInterface syncService = context().getService(ExecutionService.Service.SYNC);
        syncService.enrichLogEntry(entry);
        entry.setDefaultMessage();
        if (shouldBeDelete) {
            throw new InstanceNotFoundException(entry, CdbmsException.ErrorCodes.NOT_FOUND_IN_SOURCE_AND_SHOULD_BE_DELETE);
        } else {
            throw new InstanceNotFoundException(entry);
        }
    }

    /**
     * Extract the population from the initial sync command which only required to be sync
     *
     * @param populations the list of all the luType population
     * @return the population list that should be sync or in case all population should be sync
     */
    List<TablePopulation> filterPopulations(List<TablePopulation> populations) {
        SyncOnDemandContext sodCtx = ((FabricSession) input.session()).getSyncContext()
                .getContext(SyncContext.ContextType.SYNC_ON_DEMAND);
        if ((sodCtx.mode() == SyncOnDemandMode.FALSE) || schemaChanged || (sodCtx.getToSyncTables(luType.luName) == null)) {
            return populations;
        }
        return PopulationCollector.collect(luType, sodCtx);
    }

    public SyncMode getSyncMode() {
        return syncMode;
    }

    /**
     * get if instance was used by at least one map during the sync, meaning instance was found
     *
     * @return true in case instance was used false otherwise
     */
    public boolean isInstanceFound() {
        return instanceFound;
    }

    /**
     * mark if the instance was found or not, will be marked as true once at least one map was executed
     *
     * @param b the values for configuring if instance was found
     */
    public void setInstanceFound(boolean b) {
        instanceFound = b;
    }

    /**
     * Sets the fallback map execution; syncData calls it before the first bucket and again for a
     * failed population.
     */
    public void prepareForMapExecution(TableMapExecution mapExec) {
        currentMapExecution = mapExec;
    }

    /**
     * preSyncTables resets this to false; services set it during the sync, and postSyncTables
     * reads it to decide whether to wait for the loader.
     */
    public void setAppliedIncSync(boolean b) {
        appliedIncSync = b;
    }

    public TableStats getTableStats() {
        return tableStats;
    }
}
