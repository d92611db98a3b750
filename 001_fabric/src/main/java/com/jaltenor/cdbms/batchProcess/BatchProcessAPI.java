package com.jaltenor.cdbms.batchProcess;

import com.google.gson.reflect.TypeToken;
import com.jaltenor.cdbms.batchProcess.local.LocalBatchProcessManager;
import com.jaltenor.cdbms.exceptions.CdbmsException;
import com.jaltenor.cdbms.execution.UserCodeExecution;
import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.api.JobEntityWrapper;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.TablePopulationObject;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.batchProcess.LocalBatchProcessUnitExecutor;
import com.jaltenor.fabric.session.batchProcess.LocalBatchProcessUnitState;
import com.jaltenor.internalDb.InternalDb;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.PlainSelect;

/**
 * Entry points of the batch-process engine: its table access, and the start, cancel, pause and
 * argument reload of batches. A batch runs on the session that starts it (BATCH, or the BATCH_JOB
 * of an async BATCH): it lists its entities into the entity table, hands them in buckets to this
 * node's LocalBatchProcessManager, stores each entity's result as it completes and ends DONE, or
 * PAUSED / CANCELLED when asked to stop.
 */
public class BatchProcessAPI {
    private static final Log log = Log.a(BatchProcessAPI.class);
    private static final int SLOWEST_KEPT = 10;
    private static final long STATUS_CHECK_MILLIS = 500;
    private static final Dao DAO = new SqlDao();
    private static final Map<String, Run> RUNS = new ConcurrentHashMap<>();

    private BatchProcessAPI() {
    }

    /**
     * Access to the batch-process tables of the system DB.
     */
    public interface Dao {
        void createNewBatchProcess(String command, long creationTime, String luName, String status, String user, String batchProcessId, String argsJson);

        void deleteBatchProcess(String batchProcessId);

        void updateBatchProcessArguments(String batchProcessId, String argsJson);

        void updateBatchProcessStatus(String batchProcessId, String status);

        InternalDbResult getAllBatchProcessesInfo(boolean includeArchived);

        InternalDbResult getBatchProcessFailures(String batchProcessId);

        InternalDbResult getBatchProcessEntitiesList(String batchProcessId, List<String> entityIds);

        /**
         * Up to limit entity rows in their listing order; a limit of 0 or less gives all.
         */
        InternalDbResult getBatchProcessEntitiesList(String batchProcessId, int limit);

        /**
         * The stored row of one entity (status, start_time, end_time, results, nodeid), or null.
         */
        InternalDbResult.InternalDbRow getEntityData(String batchProcessId, String entityId);

        /**
         * The stored row of the batch, or null.
         */
        InternalDbResult.InternalDbRow getBatchProcess(String batchProcessId);
    }

    public static Dao dao() {
        return DAO;
    }

    /**
     * A batch running on this node.
     */
    private static class Run {
        volatile boolean stopped;
        volatile boolean aborted;
    }

    /**
     * Runs a batch synchronously on this session; null when it was aborted, or cancelled before
     * it started.
     */
    public static BatchProcessStatisticsCollector startBatchProcess(FabricSession session, Map<String, String> args) {
        String bid = args.get("bid");
        InternalDbResult.InternalDbRow row = DAO.getBatchProcess(bid);
        if (row == null) {
            throw new CdbmsException(String.format("Batch process with id '%s' was not found", bid));
        }
        BatchProcessStatus status = BatchProcessStatus.valueOf(row.getString("status").toUpperCase());
        if (status == BatchProcessStatus.CANCELLED || status == BatchProcessStatus.PAUSED || status == BatchProcessStatus.DONE) {
            return null;
        }
        boolean failuresOnly = status == BatchProcessStatus.RESUME_FAILURES;
        Run run = new Run();
        if (RUNS.putIfAbsent(bid, run) != null) {
            throw new CdbmsException(String.format("Batch process '%s' is already running", bid));
        }
        String exe = args.get("EXECUTION_ID");
        String execId = BatchProcessUtils.batchProcessExecutionId(bid, (Util.isEmpty(exe) ? UUID.randomUUID().toString() : exe).replace("_", "-"));
        try {
            BatchProcessStatisticsCollector collector = Util.rte(() -> run(session, args, bid, execId, run, failuresOnly));
            return run.aborted ? null : collector;
        } catch (RuntimeException e) {
            if (!run.stopped) {
                update(bid, "status", BatchProcessStatus.FAILED.name(), "end_time", Time.now(), "error", e.getMessage());
            }
            throw e;
        } finally {
            LocalBatchProcessManager.instance.endLocalBatchProcess(execId);
            RUNS.remove(bid);
        }
    }

    private static BatchProcessStatisticsCollector run(FabricSession session, Map<String, String> args, String bid, String execId, Run run,
                                                       boolean failuresOnly) throws Exception {
        String luName = args.get("lu_name");
        update(bid, "status", (failuresOnly ? BatchProcessStatus.RESUME_FAILURES : BatchProcessStatus.GENERATE_IID_LIST).name(),
                "end_time", null, "error", null);
        execute("UPDATE " + table("batchprocess_list") + " SET start_time=? WHERE bid=? AND start_time IS NULL", Time.now(), bid);
        if (!failuresOnly) {
            addEntities(bid, entities(session, luName, args));
        }
        int total = count(bid, false);
        update(bid, "total_entities", total);
        setStatusIfActive(bid, BatchProcessStatus.IN_PROGRESS);
        stopIfHalted(bid);
        // A retry runs again the entities not completed; a unit with a stored (failed) status is
        // run as a resumed one.
        Map<String, String> toRun = entitiesToRun(bid);
        List<String> ids = new ArrayList<>(toRun.keySet());
        BatchProcessStatisticsCollector collector = new BatchProcessStatisticsCollector();
        collector.setTotal(ids.size());
        log.info("Batch {} on {}: {} entities to handle", bid, luName, ids.size());

        LocalBatchProcessManager manager = LocalBatchProcessManager.instance;
        String fabricCommand = args.get("FABRIC_COMMAND");
        manager.startLocalBatchProcess(null, null, luName, execId, fabricCommand);
        int bucketSize = Math.max(1, Configurator.load(BatchProcessConfig.class).MAX_BATCH_SIZE_PROCESSING);
        String scope = args.get("session_scope");
        for (int i = 0; i < ids.size() && !run.stopped; i += bucketSize) {
            List<LocalBatchProcessUnitState> bucket = ids.subList(i, Math.min(ids.size(), i + bucketSize)).stream()
                    .map(id -> new LocalBatchProcessUnitState(id, bid, execId, scope, fabricCommand, !toRun.get(id).isEmpty()))
                    .collect(Collectors.toList());
            manager.processEntityAsync(r -> new LocalBatchProcessUnitExecutor(bucket, r), execId,
                    bucket.stream().map(LocalBatchProcessUnitState::entityId).toList());
        }
        List<ProcessItemResult> handled = new ArrayList<>();
        long checked = Time.now();
        while (manager.isInWork(execId)) {
            manager.waitForAnyCompletion(execId);
            saveEntities(bid, manager.getBatchProcessResults(execId), collector, handled);
            if (!run.stopped && Time.now() - checked >= STATUS_CHECK_MILLIS) {
                checked = Time.now();
                stopIfHalted(bid);
            }
        }
        saveEntities(bid, manager.getBatchProcessResults(execId), collector, handled);
        String extraStats = Json.get().toJson(slowest(bid, handled));
        if (run.stopped) {
            update(bid, "end_time", Time.now(), "extra_stats", extraStats);
        } else {
            update(bid, "status", BatchProcessStatus.DONE.name(), "end_time", Time.now(), "extra_stats", extraStats);
        }
        log.info("Batch {} ended: {}", bid, collector.getSnapShot().getSucceeded() + " succeeded, " + collector.getSnapShot().getFailed() + " failed");
        return collector;
    }

    /**
     * The entity ids of the batch, in order and without repeats: the instances list, the rows of a
     * query on an interface, the instances stored in Fabric, the query of an instance group, or
     * every instance of the LU (ALL); each is passed through the preprocessing function when there
     * is one.
     */
    private static List<String> entities(FabricSession session, String luName, Map<String, String> args) throws Exception {
        Set<String> ids = new LinkedHashSet<>();
        String iface = args.get("SRC_DB_INTERFACE_NAME");
        String sql = args.get("SRC_DB_QUERY");
        String ig = args.get("INSTANCE_GROUP");
        if (!Util.isEmpty(args.get("INSTANCES_LIST"))) {
            Arrays.stream(args.get("INSTANCES_LIST").split(",")).map(s -> Utils.removeSurroundingQuotes(s.trim()))
                    .filter(s -> !s.isEmpty()).forEach(ids::add);
        } else if ("fabric".equalsIgnoreCase(iface) && Util.isEmpty(sql)) {
            try (Stream<String> stream = session.connection().listInstances(luName)) {
                stream.forEach(ids::add);
            }
        } else if (!Util.isEmpty(sql)) {
            ids.addAll(query(iface, sql, session.environment()));
        } else if (ig != null && ig.startsWith("ei:")) {
            LUType.LudbEntityInclusion inclusion = Fabric.getTypeByName(luName).ludbEntityInclusions.get(ig.substring(3));
            Object igSql = inclusion == null ? null : inclusion.getDbConn().get("sql");
            if (igSql == null) {
                throw new CdbmsException(String.format("Instance group %s has no query", ig.substring(3)));
            }
            ids.addAll(query(String.valueOf(inclusion.getDbConn().get("value")), String.valueOf(igSql), session.environment()));
        } else if ("ALL".equals(ig)) {
            ids.addAll(allInstances(Fabric.getTypeByName(luName), session.environment()));
        } else {
            throw new CdbmsException("The batch selects no entities: its instances list holds no instance id, and it names no query, instance group or ALL (every instance of the LU)");
        }
        String function = args.get("PRE_FUNCTION");
        if (Util.isEmpty(function)) {
            return new ArrayList<>(ids);
        }
        LUType luType = Fabric.getTypeByName(luName);
        List<String> mapped = new ArrayList<>();
        for (String id : ids) {
            try (UserCodeExecution execution = UserCodeExecution.create()) {
                Object v = execution.execute(new UserCodeExecution.UserCodeExecutionInput(session, luType, luType.getLudbFunction(function), new Object[]{id}));
                if (v != null) {
                    mapped.add(String.valueOf(v));
                }
            }
        }
        return mapped.stream().distinct().collect(Collectors.toList());
    }

    /**
     * The instance ids of every instance of the LU: the select of the root table's population on
     * its interface without its instance filter (the conditions of its WHERE that hold a '?'),
     * read from the source column of the instance id column.
     */
    private static List<String> allInstances(LUType luType, String environment) throws Exception {
        TablePopulationObject pop = luType.getRootObject().getEnabledTablePopulationObjects().get(0);
        if (pop.sourceDBObjectSelectStatement == null) {
            throw new CdbmsException(String.format("The root population %s has no select to list the instances of %s", pop.populationName, luType.luName));
        }
        PlainSelect select = (PlainSelect) CCJSqlParserUtil.parse(pop.sourceDBObjectSelectStatement);
        select.setWhere(withoutParameters(select.getWhere()));
        String column = pop.getLastMapObject().arguments.get(luType.ludbEntityIDColumnObject.name).sourceObjectOutputID;
        return query(pop.sourceDBInterfaceName, "SELECT DISTINCT " + column + " FROM (" + select + ") all_instances", environment);
    }

    /**
     * The condition without its AND-ed parts that hold a '?' (null when none is left).
     */
    private static Expression withoutParameters(Expression where) {
        if (where instanceof AndExpression and) {
            Expression left = withoutParameters(and.getLeftExpression());
            Expression right = withoutParameters(and.getRightExpression());
            return left == null ? right : right == null ? left : new AndExpression(left, right);
        }
        boolean[] parameter = {false};
        if (where != null) {
            where.accept(new ExpressionVisitorAdapter<Void>() {
                @Override
                public <S> Void visit(JdbcParameter p, S context) {
                    parameter[0] = true;
                    return null;
                }
            }, null);
        }
        return parameter[0] ? null : where;
    }

    /**
     * The first column of each row of the query on the interface.
     */
    private static List<String> query(String iface, String sql, String environment) throws Exception {
        FabricInterface fi = InterfacesManager.getInstance().getInterface(iface, environment);
        if (fi == null) {
            throw new CdbmsException(String.format("FabricInterface %s doesn't exist", iface));
        }
        List<String> ids = new ArrayList<>();
        try (Connection c = fi.getDbConnection(); PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Object v = rs.getObject(1);
                if (v != null) {
                    ids.add(String.valueOf(v));
                }
            }
        }
        return ids;
    }

    /**
     * The slowest entities of the batch: those of this run with those stored by earlier runs, the
     * latest record of an entity counting.
     */
    private static ExtraStats.Data slowest(String bid, List<ProcessItemResult> handled) {
        Map<String, ExtraStats.ProcessedEntity> all = new LinkedHashMap<>();
        InternalDbResult.InternalDbRow row = DAO.getBatchProcess(bid);
        ExtraStats.Data stored = row == null ? null : ExtraStats.fromJson(row.getString("extra_stats"));
        if (stored != null && stored.slowestProcessed != null) {
            Arrays.stream(stored.slowestProcessed).forEach(p -> all.put(p.entityId, p));
        }
        handled.stream().filter(r -> !r.getAlreadyHandled()).forEach(r -> {
            ExtraStats.ProcessedEntity p = new ExtraStats.ProcessedEntity();
            p.entityId = r.getEntityId();
            p.nodeId = r.getNodeId();
            p.processTimeMS = r.getTimeInWork();
            p.status = r.getStatus().name();
            p.result = r.getResultsJSON();
            all.put(p.entityId, p);
        });
        ExtraStats.Data data = new ExtraStats.Data();
        data.slowestProcessed = all.values().stream().sorted(Comparator.comparingLong((ExtraStats.ProcessedEntity p) -> p.processTimeMS).reversed())
                .limit(SLOWEST_KEPT).toArray(ExtraStats.ProcessedEntity[]::new);
        return data;
    }

    /**
     * Cancels the batch's units running on this node, as an abort of the session running it: the
     * batch ends CANCELLED and its start returns null.
     */
    public static void cancelLocalBatchProcess(String batchProcessId) {
        Run run = RUNS.get(batchProcessId);
        if (run != null) {
            run.aborted = true;
        }
        setStatusIfActive(batchProcessId, BatchProcessStatus.CANCELLED);
        stop(batchProcessId);
    }

    /**
     * Stops the batch's units on this node: the queued ones are dropped, the running ones aborted.
     */
    public static void cancelBatchProcessLocalUnits(String batchProcessId) {
        LocalBatchProcessManager.instance.cancel(batchProcessId);
    }

    /**
     * Cancels the batch cluster-wide; false when the batch id is not found. An active or paused
     * batch becomes CANCELLED (BATCH_RETRY then needs ALLOW_CANCELLED), its job is stopped when it
     * did not start yet, and its units stop.
     */
    public static boolean cancelBatchProcess(String batchProcessId, FabricSession session) {
        InternalDbResult.InternalDbRow row = DAO.getBatchProcess(batchProcessId);
        if (row == null) {
            return false;
        }
        BatchProcessStatus status = BatchProcessStatus.valueOf(row.getString("status").toUpperCase());
        if (status.isActive() || status == BatchProcessStatus.PAUSED) {
            DAO.updateBatchProcessStatus(batchProcessId, BatchProcessStatus.CANCELLED.name());
        }
        stopWaitingJob(row);
        stop(batchProcessId);
        return true;
    }

    /**
     * Pauses the batch cluster-wide; false when the batch id is not found. An active batch becomes
     * PAUSED: its units stop, the entities not handled stay for BATCH_RETRY.
     */
    public static boolean pauseBatchProcess(String batchProcessId, FabricSession session) {
        InternalDbResult.InternalDbRow row = DAO.getBatchProcess(batchProcessId);
        if (row == null) {
            return false;
        }
        setStatusIfActive(batchProcessId, BatchProcessStatus.PAUSED);
        stopWaitingJob(row);
        stop(batchProcessId);
        return true;
    }

    /**
     * Reloads the stored arguments of a batch running on this node; false when none runs here.
     */
    public static boolean reloadLocalBatchProcessArguments(String batchProcessId) {
        return LocalBatchProcessManager.instance.reloadArguments(batchProcessId);
    }

    /**
     * Marks the batch's run on this node stopped and cancels its units.
     */
    static void stop(String batchProcessId) {
        Run run = RUNS.get(batchProcessId);
        if (run != null) {
            run.stopped = true;
        }
        cancelBatchProcessLocalUnits(batchProcessId);
    }

    /**
     * Stops the run when the stored batch was cancelled or paused, or its row is gone.
     */
    private static void stopIfHalted(String bid) {
        InternalDbResult.InternalDbRow now = DAO.getBatchProcess(bid);
        String status = now == null ? BatchProcessStatus.CANCELLED.name() : now.getString("status");
        if (BatchProcessStatus.CANCELLED.name().equals(status) || BatchProcessStatus.PAUSED.name().equals(status)) {
            stop(bid);
        }
    }

    private static void setStatusIfActive(String batchProcessId, BatchProcessStatus status) {
        execute("UPDATE " + table("batchprocess_list") + " SET status=? WHERE bid=? AND status IN ('NEW','WAITING_FOR_JOB','GENERATE_IID_LIST','IN_PROGRESS','RESUME_FAILURES')",
                status.name(), batchProcessId);
    }

    /**
     * Stops the batch's job when it waits for its run, so a stopped batch does not start.
     */
    private static void stopWaitingJob(InternalDbResult.InternalDbRow row) {
        Map<String, String> args = args(row);
        String jobUid = args.get("JOB_UID");
        if (Util.isEmpty(jobUid)) {
            return;
        }
        JobEntityWrapper job = BatchProcessUtils.findJob(jobUid, row.getString("lu_name"), row.getString("bid"));
        if (job != null && job.getEntity().getStatus().isRunning() && !job.getEntity().getStatus().isInProcess()) {
            JobsApi.stop(JobEntity.JobType.BATCH_JOB, job.getEntity().getName(), job.getEntity().getUid());
        }
    }

    /**
     * The stored arguments of a batch row.
     */
    @SuppressWarnings("unchecked")
    static Map<String, String> args(InternalDbResult.InternalDbRow row) {
        Map<String, String> args = Json.get().fromJson(Util.def(row.getString("args"), "{}"), new TypeToken<HashMap<String, String>>() {
        }.getType());
        return args == null ? new HashMap<>() : args;
    }

    private static void addEntities(String bid, List<String> ids) throws Exception {
        try (Connection c = InternalDb.instance.connection()) {
            c.setAutoCommit(false);
            int seq = count(bid, false);
            try (PreparedStatement ps = c.prepareStatement("INSERT OR IGNORE INTO " + table("batchprocess_entities") + " (bid, entityid, seq) VALUES (?,?,?)")) {
                for (String id : ids) {
                    ps.setString(1, bid);
                    ps.setString(2, id);
                    ps.setInt(3, seq++);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            c.commit();
        }
    }

    private static int count(String bid, boolean handledOnly) {
        return InternalDb.instance.execute("SELECT count(*) AS n FROM " + table("batchprocess_entities") + " WHERE bid=?" + (handledOnly ? " AND status<>''" : ""),
                List.of(bid)).first().map(r -> r.getInt("n")).orElse(0);
    }

    /**
     * The entities not completed yet, in order, with their stored status ('' when not handled).
     */
    private static Map<String, String> entitiesToRun(String bid) {
        Map<String, String> ids = new LinkedHashMap<>();
        InternalDb.instance.execute("SELECT entityid, status FROM " + table("batchprocess_entities") + " WHERE bid=? AND status<>'COMPLETED' ORDER BY seq", List.of(bid))
                .stream().forEach(r -> ids.put(r.getString("entityid"), Util.def(r.getString("status"), "")));
        return ids;
    }

    /**
     * Stores the results of handled entities in one transaction and counts them.
     */
    private static void saveEntities(String bid, List<ProcessItemResult> results, BatchProcessStatisticsCollector collector,
                                     List<ProcessItemResult> handled) throws SQLException {
        if (results.isEmpty()) {
            return;
        }
        try (Connection c = InternalDb.instance.connection(); PreparedStatement ps = c.prepareStatement("UPDATE " + table("batchprocess_entities")
                + " SET status=?, start_time=?, end_time=?, error=?, results=?, nodeid=? WHERE bid=? AND entityid=?")) {
            c.setAutoCommit(false);
            for (ProcessItemResult r : results) {
                ps.setString(1, r.getStatus().name());
                ps.setLong(2, r.getStartSyncTime());
                ps.setLong(3, r.getEndSyncTime());
                ps.setString(4, r.getError());
                ps.setString(5, r.getResultsJSON());
                ps.setString(6, r.getNodeId());
                ps.setString(7, bid);
                ps.setString(8, r.getEntityId());
                ps.addBatch();
            }
            ps.executeBatch();
            c.commit();
        }
        results.forEach(collector::add);
        handled.addAll(results);
    }

    /**
     * Sets the columns (name, value pairs) of the batch row.
     */
    private static void update(String bid, Object... columnsAndValues) {
        List<Object> params = new ArrayList<>();
        List<String> set = new ArrayList<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            set.add(columnsAndValues[i] + "=?");
            params.add(columnsAndValues[i + 1]);
        }
        params.add(bid);
        InternalDb.instance.execute("UPDATE " + table("batchprocess_list") + " SET " + String.join(", ", set) + " WHERE bid=?", params);
    }

    private static InternalDbResult execute(String sql, Object... params) {
        return InternalDb.instance.execute(sql, Arrays.asList(params));
    }

    static String table(String name) {
        return ClusterUtil.getBatchProcessKeyspace() + "." + name;
    }

    /**
     * The batch-process tables in the system DB.
     */
    private static class SqlDao implements Dao {
        @Override
        public void createNewBatchProcess(String command, long creationTime, String luName, String status, String user, String batchProcessId, String argsJson) {
            execute("INSERT INTO " + table("batchprocess_list") + " (bid, command, creation_time, lu_name, status, owner, args) VALUES (?,?,?,?,?,?,?)",
                    batchProcessId, command, creationTime, luName, status, user, argsJson);
        }

        @Override
        public void deleteBatchProcess(String batchProcessId) {
            execute("DELETE FROM " + table("batchprocess_entities") + " WHERE bid=?", batchProcessId);
            execute("DELETE FROM " + table("batchprocess_list") + " WHERE bid=?", batchProcessId);
        }

        @Override
        public void updateBatchProcessArguments(String batchProcessId, String argsJson) {
            execute("UPDATE " + table("batchprocess_list") + " SET args=? WHERE bid=?", argsJson, batchProcessId);
        }

        @Override
        public void updateBatchProcessStatus(String batchProcessId, String status) {
            execute("UPDATE " + table("batchprocess_list") + " SET status=? WHERE bid=?", status, batchProcessId);
        }

        /**
         * Every batch; the batches are not archived here, so the flag changes nothing.
         */
        @Override
        public InternalDbResult getAllBatchProcessesInfo(boolean includeArchived) {
            return execute("SELECT * FROM " + table("batchprocess_list") + " ORDER BY creation_time");
        }

        @Override
        public InternalDbResult getBatchProcessFailures(String batchProcessId) {
            return execute("SELECT * FROM " + table("batchprocess_entities") + " WHERE bid=? AND status IN ('FAILED','FATAL_FAILURE','REJECTED') ORDER BY seq",
                    batchProcessId);
        }

        @Override
        public InternalDbResult getBatchProcessEntitiesList(String batchProcessId, List<String> entityIds) {
            List<Object> params = new ArrayList<>(List.of(batchProcessId));
            params.addAll(entityIds);
            String marks = entityIds.stream().map(e -> "?").collect(Collectors.joining(","));
            return InternalDb.instance.execute("SELECT * FROM " + table("batchprocess_entities") + " WHERE bid=? AND entityid IN (" + marks + ") ORDER BY seq", params);
        }

        @Override
        public InternalDbResult getBatchProcessEntitiesList(String batchProcessId, int limit) {
            return execute("SELECT * FROM " + table("batchprocess_entities") + " WHERE bid=? ORDER BY seq LIMIT ?", batchProcessId, limit <= 0 ? -1 : limit);
        }

        @Override
        public InternalDbResult.InternalDbRow getEntityData(String batchProcessId, String entityId) {
            return execute("SELECT * FROM " + table("batchprocess_entities") + " WHERE bid=? AND entityid=?", batchProcessId, entityId).first().orElse(null);
        }

        @Override
        public InternalDbResult.InternalDbRow getBatchProcess(String batchProcessId) {
            return execute("SELECT * FROM " + table("batchprocess_list") + " WHERE bid=?", batchProcessId).first().orElse(null);
        }
    }
}
