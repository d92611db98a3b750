/*
 * A job that syncs one common table through a FabricSession opened on the k2_ref LU type. process
 * validates and normalises the table name, takes one-off options out of the args, picks ON or
 * FORCE sync mode, and skips or waits when an update of the table is already running. It then
 * checks that the reference table is ready, runs sync and stores the remaining args with JobsApi.
 * quit may run on another thread: it sets the cancellation token checked after the readiness check
 * and aborts the session that sync saved in fs.
 */
package com.jaltenor.fabric.session.commonArea;

import com.jaltenor.cdbms.DriverProperties;
import com.jaltenor.cdbms.commonArea.RefSyncSessionState;
import com.jaltenor.cdbms.commonArea.VerifyRefSync;
import com.jaltenor.cdbms.commonArea.jobs.CommonTableJobException;
import com.jaltenor.cdbms.commonArea.jobs.CommonTableUtils;
import com.jaltenor.cdbms.exceptions.SyncException;
import com.jaltenor.cdbms.jobs.Job;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobExecutor;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.CancellationToken;
import com.jaltenor.cdbms.sync.SyncMode;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.commonArea.CommonTablesManagerFactory;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.sync.SyncResponse;
import com.jaltenor.fabric.task.FabricAbortException;
import com.jaltenor.fabric.task.FabricTask;

import java.sql.Connection;
import java.util.Map;

public class SyncCommonTableJob extends Job {
    private static final Log logger = Log.a(SyncCommonTableJob.class);
    /**
     * Set inside sync once the session is open and read by quit; null before that.
     */
    private FabricSession fs;

    public SyncCommonTableJob(String name, Map<String, String> args) {
        super(args.get("common_table"));
    }

    private final CancellationToken cancellationToken = new CancellationToken();

    @Override
    protected Object process(Map<String, String> args) {
        // An empty or missing common_table is reported through JobExecutor.failJob with noRetry.
        validateArgs(args);

        String commonTableName = args.get("common_table");
        // A name without a dot is parsed with the default schema "common" and replaced by its
        // string form.
        if (!commonTableName.contains(".")) {
            TableSchema ts = TableSchema.parse(commonTableName, "common");
            commonTableName = ts.toString();
        }
        // remove takes these keys out of args, so JobsApi.update later stores the map without
        // them.
        String syncForceStr = args.remove("force_sync");
        String sessionStateJson = args.remove("ref_sync_session_state");
        String commonLocalStr = args.remove(Options.COMMON_LOCAL_TRX.name());

        RefSyncSessionState sessionState = Util.isEmpty(sessionStateJson) ? null : RefSyncSessionState.fromJson(sessionStateJson);

        // Null, "", "false" or "yes" give ON; "true" in any case gives FORCE, as parseBoolean
        // ignores case.
        SyncMode syncMethod = Util.isEmpty(syncForceStr) || !Boolean.parseBoolean(syncForceStr) ? SyncMode.ON : SyncMode.FORCE;
        boolean commonLocal = Util.isEmpty(commonLocalStr) ? false : Boolean.valueOf(commonLocalStr);

        Object result = null;

        // When an update is already running, a non-forced run returns null and leaves the work to
        // the next run, while FORCE waits for it to finish.
        if (CommonTablesManagerFactory.getInstance().getManager().isUpdateRunning(commonTableName)) {
            if (!syncMethod.equals(SyncMode.FORCE)) {
                logger.info("Common table {} is currently being updated. Waiting for next execution...", commonTableName);
                return result;
            }

            waitForPrevExecution(commonTableName);
        }

        try (Connection conn = Fabric.getFabricDbConnection()) {
            VerifyRefSync waiter = new VerifyRefSync(conn, sessionState, cancellationToken);
            waiter.verifyRefTableReadyForSync(commonTableName);
        } catch (Exception ex) {
            // Readiness failures, including a failure to get a connection, are reported with
            // alwaysRetry.
            JobExecutor.failJob(ex, JobExecutor.FailAnd.alwaysRetry);
        }

        // A cancel seen after the readiness check becomes a FabricAbortException instead of a
        // sync.
        if (cancellationToken.isCancelled()) {
            String msg = "Job SyncCommonTable for '" + commonTableName + "' was stopped while verifyRefTableReadyForSync";
            logger.info(msg);
            throw new FabricAbortException(msg);
        }

        try {
            result = sync(args, commonTableName, syncMethod, commonLocal);
            // After a successful sync the job entity for this table's UID is updated with the
            // trimmed args.
            String jobUID = CommonTableUtils.createJobUID(commonTableName, JobEntity.JobType.COMMONAREA_TABLE_SYNC);
            JobsApi.update(JobEntity.JobType.COMMONAREA_TABLE_SYNC, JobEntity.JobType.COMMONAREA_TABLE_SYNC.name(), jobUID, args);
        }
        catch (FabricAbortException e){
            logger.info("Job SyncCommonTable for '" + commonTableName + "' was stopped while sync");
            throw e;
        }
        catch (Exception err) {
            // Other errors count as a cancellation, returning "canceled", when the current
            // FabricTask was aborted; otherwise they are reported with retryUntilMax.
            if (FabricTask.current().isAborted()) {
                logger.info("Job SyncCommonTable for '" + commonTableName + "' was canceled while sync");
                result = "canceled";
            }
            else {
                JobExecutor.failJob(err, JobExecutor.FailAnd.retryUntilMax);
            }
        }
        return result;
    }

    private void validateArgs(Map<String, String> args) {
        if (Util.isEmpty(args.get("common_table"))) {
            JobExecutor.failJob(new CommonTableJobException("Table name is missing", "Unknown"), JobExecutor.FailAnd.noRetry);
        }
    }

    /**
     * Timeout comes from the ref LU object's syncWaitTimeout, else MAX_REF_WAIT_TIME when the
     * type, object or value is missing; polls every 500 ms, e.g. 10000 ms throws SyncException
     * after about 20 polls if still running.
     */
    private void waitForPrevExecution(String commonTableName) {
        final Long syncWaitTimeout = Fabric.tryGetRefType()
                .map(lutype -> lutype.ludbObjects.get(commonTableName))
                .map(object -> object.syncWaitTimeout)
                .orElseGet(() -> DriverProperties.getInstance().MAX_REF_WAIT_TIME);
        final long startWaiting = System.currentTimeMillis();
        logger.info("Waiting for prev sync execution to complete (Common table {})", commonTableName);
        while (CommonTablesManagerFactory.getInstance().getManager().isUpdateRunning(commonTableName)) {
            if (System.currentTimeMillis() > (startWaiting + syncWaitTimeout))
                throw new SyncException(String.format("Timeout (%sms) when waiting for pev sync execution to complete (Common table: %s)", syncWaitTimeout, commonTableName));
            Util.sleep(500);
        }
    }

    /**
     * Opens a session from session_scope, sets sync mode, COMMON_LOCAL_TRX and an empty
     * SYNC_TIMEOUT, keeps the FabricSession in fs for quit, and runs fs.sync under a COMMAND task
     * whose id is registered first.
     */
    SyncResponse sync(Map<String, String> args, String commonTableName, SyncMode syncMethod, boolean commonLocal) throws Exception {
        FabricTask.Builder builder = FabricTask.builder().type(FabricTask.Type.COMMAND).description("Sync common table " + commonTableName);

        String scopeStr = args.get("session_scope");

        SyncResponse response;
        try (Session session = createSession(scopeStr, null)) {
            session.set(Options.SYNC.name(), syncMethod.toString());
            session.set(Options.COMMON_LOCAL_TRX.name(), commonLocal);
            session.set(Options.SYNC_TIMEOUT.toString(), "");

            fs = session.unwrap(FabricSession.class);

            LUType luType = Fabric.getTypeByName("k2_ref");

            // The task closes before the session, which closes after the response is taken.
            try (FabricTask task = builder.build()) {
                fs.addCommand(task.id());
                response = fs.sync(luType, commonTableName);
            }
        }
        return response;
    }

    @Override
    public void quit() {
        cancellationToken.cancel();

        // fs is null until sync opens the session, so an earlier quit only sets the token.
        if (fs != null) {
            Util.safeExecution(() -> fs.abort(Runnable::run));
        }
    }
}
