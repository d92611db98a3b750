/*
 * Shared engine for commands that set a session's scope by attaching one LU instance per parameter
 * frame. boundExecute keeps the frames that have an LU name and rejects duplicate LUs as well as
 * reference or web-service LUs. It then attaches them either serially or on a shared thread pool,
 * depending on the frame flags, the session options and the pool size. Subclasses only supply
 * accessors that read the LU name, IID, DC name and flags from a frame. Each attach yields a
 * SyncResult, and the results become one row per LU, unless the session is in ASYNC_TRX mode,
 * which returns a single affected row instead.
 */
package com.jaltenor.fabric.session.command.scope;

import com.jaltenor.cdbms.dao.LuInstanceDao;
import com.jaltenor.cdbms.lut.LuTypeNotFoundException;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.cdbms.shared.session.FabricSessionService;
import com.jaltenor.cdbms.shared.trace.Operation;
import com.jaltenor.cdbms.shared.trace.Trace;
import com.jaltenor.cdbms.sync.SyncMode;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;
import com.jaltenor.fabric.common.stats.Stats;
import com.jaltenor.fabric.common.threadPool.K2ThreadPool;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.common.FabricSessionException;
import com.jaltenor.fabric.session.sql.FabricTransaction;
import com.jaltenor.fabric.session.sql.SchemaMetadata;
import com.jaltenor.fabric.session.sync.SyncResponse;
import com.jaltenor.fabric.task.FabricTask;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class ScopeCommand<T extends CommandDefinition> extends SimpleFabricCommand<T> {
    private static final Log log = Log.a(ScopeCommand.class);
    private static final SetCommandConfig config = Configurator.load(SetCommandConfig.class);
    // Thread pool used for parallel get
    private static final ExecutorService parallelGetPool = new K2ThreadPool.Builder("ParallelGet", ScopeCommand::poolSize).build();

    public ScopeCommand() {
        // Column names and types of the rows built by row(). Both arrays must stay aligned with
        // the five values in each row.
        super(new String[]{"luName", "iid", "version", "action", "notes"}, new Type[]{String.class, String.class, Long.class, String.class, String.class});
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return Collections.emptySet();
    }

    protected List<StatementParamsFrame<T>> getParams(FabricSession session, StatementParams<T> statementParams) {
        // Frames with a null or empty LU name are dropped without error.
        return statementParams.params().stream()
                .filter(p -> !Util.isEmpty(luName(p)))
                .toList();
    }

    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<T> statementParams) throws Exception {
        List<StatementParamsFrame<T>> list = getParams(session, statementParams);
        validateInput(list);
        boolean parallel = inParallel(session, statementParams);
        boolean stopOnError = stopOnError(statementParams);
        List<SyncResult> results;
        // A single LU always takes the serial path, whatever the parallel flag says.
        if (list.size() == 1 || !parallel) {
            results = serialGet(list, session, stopOnError);
        } else {
            results = parallelGet(list, session, stopOnError);
        }
        // In ASYNC_TRX mode setScope only records the IIDs and attaches nothing, so there are no
        // versions to report.
        return session.scope().bool(Options.ASYNC_TRX.name()) ? FabricResult.ONE_ROW_AFFECTED : answer(session, results);
    }

    protected boolean stopOnError(StatementParams<T> frame) {
        // The first frame that sets the flag decides; for example, frames with null, false, true
        // give false. When no frame sets it, the default is to stop on the first error.
        Optional<Boolean> stop = frame.params().stream().map(this::stopOnError).filter(Objects::nonNull).findFirst();
        if (stop.isPresent()) return stop.get();
        return true;
    }

    private static int poolSize() {
        // Settings of zero or below are clamped to 1, and inParallel treats a size of 1 as turning
        // parallel GET off.
        return config.PARALLEL_GET_POOL_SIZE <= 0 ? 1 : config.PARALLEL_GET_POOL_SIZE;
    }

    protected boolean inParallel(FabricSession session, StatementParams<T> frame) {
        // Precedence is the pool size first, then the first frame that sets the flag, then the
        // session's PARALLEL_GET option.
        if (poolSize() <= 1) return false;
        Optional<Boolean> parallelP = frame.params().stream().map(this::parallel).filter(Objects::nonNull).findFirst();
        if (parallelP.isPresent()) return parallelP.get();
        return session.scope().bool(Options.PARALLEL_GET.name());
    }

    protected List<SyncResult> serialGet(List<StatementParamsFrame<T>> list, FabricSession session, boolean stopOnError) {
        List<SyncResult> res = new ArrayList<>(list.size());
        for (var param : list) {
            try {
                res.add(setScope(session, param));
            } catch (Exception ex) {
                // With stopOnError set, LUs with the listed names that are attached are released
                // and the error propagates. Otherwise the failure is recorded as a FAILED row and
                // the loop continues.
                if (stopOnError) {
                    releaseAll(list, session);
                    throw ex;
                } else {
                    res.add(new SyncResult(luName(param), iid(param), SyncResponse.FAILED.name(), ex));
                }
            }
        }
        return res;
    }

    private List<SyncResult> parallelGet(List<StatementParamsFrame<T>> list, FabricSession session, boolean stopOnError) throws Exception {
        // The scope is serialized before SYNC is switched off, so every child session starts from
        // the caller's original sync mode and does the actual syncing.
        String serializedSession = session.serialize(Session.SerializeProperties.SCOPE, Session.SerializeProperties.USER);
        SyncMode originSyncMode = session.syncMode();
        // The main session runs with sync OFF for the parallel phase, so instances the children
        // already synced are copied into it without syncing again. The finally block restores both
        // options.
        session.scope().put(Options.SYNC.name(), SyncMode.OFF.name());
        session.scope().put(Options.MAIN_PARALLEL_GET.name(), true);
        AtomicReference<Exception> firstException = new AtomicReference<>();

        try {
            Collection<Callable<SyncResult>> getTasks = new ArrayList<>(list.size());
            for (var param : list) {
                String lu = luName(param);
                // Each LU is reset and detached from the main session first, so the copy step
                // attaches the instance that the child session fetched.
                session.resetSyncOnDemand(lu);
                if (session.attached().containsKey(lu)) {
                    session.detach(lu);
                }
                getTasks.add(getTask(param, session, serializedSession, firstException, stopOnError));
            }
            // invokeAll blocks until every task has finished. A task returns null only when it was
            // skipped after a failure with stopOnError set, and that case throws below, so the
            // results never contain null.
            List<Future<SyncResult>> futures = parallelGetPool.invokeAll(getTasks);
            if (stopOnError && firstException.get() != null) {
                releaseAll(list, session);
                throw firstException.get();
            }

            List<SyncResult> res = new ArrayList<>(list.size());
            for (Future<SyncResult> f : futures) {
                res.add(f.get());
            }
            return res;
        } finally {
            session.scope().put(Options.SYNC.name(), originSyncMode.name());
            session.scope().put(Options.MAIN_PARALLEL_GET.name(), false);
        }
    }

    protected void releaseAll(List<StatementParamsFrame<T>> list, FabricSession session) {
        // Nothing is detached while auto-commit is off.
        if (!session.getAutoCommit()) return;
        for (var param : list) {
            if (session.attached().containsKey(luName(param))) {
                Util.safeExecution((Util.WrapProcedure) () -> session.detach(luName(param)));
            }
        }
    }

    private Callable<SyncResult> getTask(StatementParamsFrame<T> param, FabricSession mainSession, String serializedSession, AtomicReference<Exception> firstException, boolean stopOnError) {
        // The child task builder and the thread name are captured on the calling thread, because
        // FabricTask.current() and the current thread name refer to the caller only here, not
        // inside a pool thread.
        FabricTask.Builder childBuilder = FabricTask.current().child();
        String lui = String.format("%s.%s", luName(param), iid(param));
        String threadName = String.format("%s_%s", Thread.currentThread().getName(), lui);
        return () -> {
            Thread.currentThread().setName(threadName);
            SyncResult res = null;
            // With stopOnError set, tasks that start after another task has failed return null at
            // once. Tasks that are already running continue.
            if (stopOnError && firstException.get() != null) return res;
            String dc = dcName(param);
            String lu = luName(param);
            String iid = iid(param);
            try (FabricSession session = (FabricSession) FabricSessionService.connectInternal(mainSession.authName());
                 FabricTask ignored = childBuilder.type(FabricTask.Type.PARALLEL_GET).description(lui).build()) {
                // The child session, connected under the main session's user name, takes on the
                // caller's serialized scope and user and becomes the thread's current session
                // while it attaches.
                session.updateSession(serializedSession, false);
                Session.setCurrent(session);
                res = setScope(session, lu, iid, dc);
                Session.cleanCurrent();
                // The current session is switched back to the main one before the copy. Each copy
                // holds the main session's monitor, because several tasks add attachments to it at
                // the same time.
                Session.setCurrent(mainSession);
                // Every non-empty attachment of the child is copied, not only the requested LU,
                // and all of them use this frame's DC name.
                session.attached().entrySet().stream()
                        .filter(entry -> !FabricTransaction.isEmptySchemaIid(entry.getValue()))
                        .forEach(entry -> {
                            synchronized (mainSession) {
                                setScope(mainSession, entry.getKey(), entry.getValue(), dc);
                            }
                        });
            } catch (Exception ex) {
                log.error("Failed to perform GET: {}", lui, ex);
                // Only the first failure is kept. It is the exception parallelGet rethrows when
                // stopOnError is set.
                firstException.compareAndSet(null, ex);
                res = new SyncResult(lu, iid, SyncResponse.FAILED.name(), ex);
            } finally {
                Session.cleanCurrent();
            }
            return res;
        };
    }

    private void validateInput(List<StatementParamsFrame<T>> params) {
        // Counts each non-empty LU name; for example, frames for A, B, A give A=2, so the command
        // is rejected before anything is attached.
        boolean duplicateLuName = params.stream().map(this::luName).filter(p -> !Util.isEmpty(p))
                .collect(Collectors.groupingBy(x -> x, Collectors.counting())).entrySet().stream().anyMatch(entry -> entry.getValue() > 1);
        if (duplicateLuName) throw new FabricSessionException("Only single instance per LUT can be used on the same GET command");
        boolean isLuRefOrWs= params.stream().map(this::luName).anyMatch(luName -> Utils.isReference(luName) || Utils.isWS(luName));
        if (isLuRefOrWs) throw new FabricSessionException("Cannot set scope to a reference or web service.");
    }

    protected SyncMode syncMode(FabricSession session) {
        return session.syncMode();
    }

    private SyncResult setScope(FabricSession session, StatementParamsFrame<T> param) {
        String lu = luName(param);
        session.resetSyncOnDemand(lu);
        return setScope(session, lu, iid(param), dcName(param));
    }

    private SyncResult setScope(FabricSession session, String luName, String iid, String dcName) {
        Trace trace = null;
        Stats.Duration getDuration = null;
        try {
            trace = Operation.scopeCommand.trace(String.format("%s.%s@dc:%s", luName, iid, dcName)).start();
            SyncResponse response = SyncResponse.SKIP;
            SyncMode syncMode = syncMode(session);
            trace.print("sync_mode=" + syncMode);

            // With an empty IID and Fabric.isFdbOne() true, the LU is attached under the fixed IID
            // "__k2_all" with sync OFF and no DC. getVersion later reports 0 for it.
            if (Util.isEmpty(iid) && Fabric.isFdbOne()) {
                getDuration = Stats.start(luName + "_" + SyncMode.OFF.name());
                iid = "__k2_all";
                response = session.attach(luName, iid, null, SyncMode.OFF);
            } else {
                // Durations are keyed by LU and sync mode; for example, LU CUSTOMER with mode OFF
                // gives the key CUSTOMER_OFF.
                getDuration = Stats.start(luName + "_" + syncMode.name());
                validateLu(luName, session);

                // In ASYNC_TRX mode the IID is only stored in the session's async map and the
                // response stays SKIP. This check comes before the empty-IID check, so an empty
                // IID is not rejected on this path.
                if (session.scope().bool(Options.ASYNC_TRX.name())) {
                    validateAsyncMode(session, luName, dcName);
                    session.getCurrentAsyncIids().put(luName, iid);
                    return new SyncResult(luName, iid, response.name());
                }
                if (StringUtils.isEmpty(iid))
                    throw new FabricSessionException("Please supply a non-empty Instance Id to the GET/USE command");

                response = session.attach(luName, iid, dcName, syncMode);
            }
            return new SyncResult(luName, iid, response.name());
        } finally {
            if (getDuration != null) getDuration.done(Stats.getDuration);
            trace.done();
        }
    }

    private void validateAsyncMode(FabricSession session, String luName, String dcName) {
        // ASYNC_TRX GET requires an explicit transaction, a local DC and a plain GET, and the LU
        // schema must exist.
        if (session.getAutoCommit()) {
            throw new IllegalArgumentException("Please use 'begin' in order to use GET on ASYNC_TRX mode");
        }

        if (!Util.isEmpty(dcName)) {
            throw new IllegalArgumentException("remote GET can't be executed on ASYNC_TRX mode");
        }

        if (this instanceof GetFCommand) {
            throw new IllegalArgumentException("GETF can't be executed on ASYNC_TRX mode");
        }

        if (!SchemaMetadata.instance().verifySchemaExists(luName))
            throw new LuTypeNotFoundException(luName);
    }

    protected void validateLu(String luName, FabricSession session) {
        session.validateLuType(luName); // validate LU name exists
        Fabric.getTypeByName(luName).validateReference();
    }

    private FabricResult answer(FabricSession session, List<SyncResult> results) {
        return FabricResult.simple(columns, types, results.stream().map(result -> row(session, result)).toList());
    }

    private Object[] row(FabricSession session, SyncResult result) {
        // Failed results report version 0 and the exception text. Successful ones report an empty
        // message.
        if (result.exception == null)
            return new Object[]{result.lu, result.iid, getVersion(session, result), result.response, ""};
        else
            return new Object[]{result.lu, result.iid, 0L, result.response, result.exceptionMessage()};
    }

    private long getVersion(FabricSession session, SyncResult result) {
        if (Fabric.isFdbOneAll(result.iid)) return 0;
        // A DELTA_SKIP response takes the stored instance version from LuInstanceDao. Every other
        // response takes the version from the session connection for that LU.
        return result.response.equals(SyncResponse.DELTA_SKIP.name()) ? LuInstanceDao.instance.getInstanceVersion(result.lu, result.iid) : session.connection().version(result.lu);
    }

    abstract String luName(StatementParamsFrame<T> frame);

    abstract String iid(StatementParamsFrame<T> frame);

    abstract String dcName(StatementParamsFrame<T> frame);

    abstract Boolean parallel(StatementParamsFrame<T> frame);

    abstract Boolean stopOnError(StatementParamsFrame<T> frame);

    /**
     * Outcome of one LU attach: the response is a SyncResponse name. The exception is set only for
     * failures recorded without stopping.
     */
    static class SyncResult {
        private final String lu;
        private final String iid;
        private final String response;
        private Exception exception;

        public SyncResult(String lu, String iid, String response) {
            this(lu, iid, response, null);
        }

        public SyncResult(String lu, String iid, String response, Exception exception) {
            this.lu = lu;
            this.iid = iid;
            this.response = response;
            this.exception = exception;
        }

        public String exceptionMessage() {
            // Falls back to the exception's toString when it has no message.
            return exception == null ? "" : Util.def(exception.getMessage(), exception.toString());
        }
    }

    @Settings.section("fabric")
    public static class SetCommandConfig extends Settings {
        /**
         * Default of 200 threads. poolSize clamps values of zero or below to 1.
         */
        @Settings.update(true)
        @Settings.description("The max threads pool size available for all GET in parallel. (Default: 200)")
        public int PARALLEL_GET_POOL_SIZE = 200;
    }
}
