/*
 * Connects one client to the fabric database: it wraps a FabricDBConnection and adds logical-unit
 * attach and sync, per-user authorization and JDBC Connection behaviour. attach checks access,
 * works out whether the instance is owned locally or remotely, and decides whether to skip,
 * refresh or sync. It then attaches the instance through the connection and submits a local or
 * remote SyncRequest. Shared state lives in the scope (string options keyed by Options names), the
 * syncStack and the current transaction, and many methods read it. While a sync runs, the stack is
 * non-empty and the scope temporarily holds ALL permissions, so authorize passes. Statement
 * creation and transaction calls go first to an active interface proxy or system DB proxy, and
 * otherwise to the transaction.
 */
package com.jaltenor.fabric.session;

import com.jaltenor.antlr4.FabricSQLiteParser;
import com.jaltenor.antlr4.SQLiteStatement;
import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.dao.LuInstanceDao;
import com.jaltenor.cdbms.exceptions.DeltaOwnerNotFoundException;
import com.jaltenor.cdbms.exceptions.RejectedEntityException;
import com.jaltenor.cdbms.exceptions.UnauthorizedException;
import com.jaltenor.cdbms.finder.IidRangeAssignor;
import com.jaltenor.cdbms.finder.PartitionedDeltaConfig;
import com.jaltenor.cdbms.finder.PartitionedDeltaService;
import com.jaltenor.cdbms.finder.queues.FinderQueueResult;
import com.jaltenor.cdbms.finder.refactor.IidFinderUtils;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.securityProfiles.SecurityProfilesHolder;
import com.jaltenor.cdbms.session.SessionProperties;
import com.jaltenor.cdbms.session.SessionSyncContext;
import com.jaltenor.cdbms.session.SyncContext;
import com.jaltenor.cdbms.shared.GlobalProperties;
import com.jaltenor.cdbms.shared.IifProperties;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.cdbms.shared.scope.FabricSessionScope;
import com.jaltenor.cdbms.shared.trace.manager.TraceManager;
import com.jaltenor.cdbms.sync.SyncItem;
import com.jaltenor.cdbms.sync.SyncMode;
import com.jaltenor.cdbms.sync.SyncOnDemandContext;
import com.jaltenor.cdbms.sync.SyncOnDemandMode;
import com.jaltenor.cdbms.sync.SyncStack;
import com.jaltenor.cdbms.sync.deleteNonUpdated.DeleteNonUpdatedContextFactory;
import com.jaltenor.fabric.DbProxy.DbInterfaceProxy;
import com.jaltenor.fabric.LocalDCDistribution.LocalDCDistributionJob;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.authorization.AuthorizationServices;
import com.jaltenor.fabric.authorization.Authorizer;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.jdbc.delegates.AbstractConnection;
import com.jaltenor.fabric.common.jdbc.delegates.PreparedStatementDelegate;
import com.jaltenor.fabric.fabricdb.FabricDBConnection;
import com.jaltenor.fabric.fabricdb.cache.MdbCache;
import com.jaltenor.fabric.fabricdb.metadata.Delta;
import com.jaltenor.fabric.logbinder.LogIdUtil;
import com.jaltenor.fabric.session.command.SetCommand;
import com.jaltenor.fabric.session.common.DeltaHandler;
import com.jaltenor.fabric.session.common.FabricSessionException;
import com.jaltenor.fabric.session.security.PermissionVerifier;
import com.jaltenor.fabric.session.sql.AsyncTransaction;
import com.jaltenor.fabric.session.sql.FabricPreparedStatement;
import com.jaltenor.fabric.session.sql.FabricSessionDatabaseMetaData;
import com.jaltenor.fabric.session.sql.FabricStatement;
import com.jaltenor.fabric.session.sql.FabricTransaction;
import com.jaltenor.fabric.session.sql.SchemaMetadata;
import com.jaltenor.fabric.session.sql.SessionResultSetManager;
import com.jaltenor.fabric.session.sql.SessionStatementWrapper;
import com.jaltenor.fabric.session.sql.Transaction;
import com.jaltenor.fabric.session.sync.DeleteInstance;
import com.jaltenor.fabric.session.sync.SyncRequest;
import com.jaltenor.fabric.session.sync.SyncRequestHandler;
import com.jaltenor.fabric.session.sync.SyncResponse;
import com.jaltenor.fabric.session.sync.local.SyncProtection;
import com.jaltenor.fabric.systemDbProxy.SystemDbProxy;
import com.jaltenor.fabric.task.FabricTask;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteException;

public class FabricSession extends AbstractConnection implements Session, AutoCloseable {

    private static final Log log =Log.a(FabricSession.class);
    /**
     * Loaded once for the class; attach reads its PARTITIONED_DELTA_DUMMY_SYNC flag to decide
     * whether a partitioned-delta attach only drains the delta queue.
     */
    private static final PartitionedDeltaConfig deltaConfig = Configurator.load(PartitionedDeltaConfig.class);
    /**
     * Parsed once and reused by setAutoCommit, commit and rollback, so each call hands the same
     * statement object to transaction.execute.
     */
    private static final SQLiteStatement begin = FabricSQLiteParser.parse("begin");
    private static final SQLiteStatement commit = FabricSQLiteParser.parse("commit");
    private static final SQLiteStatement rollback = FabricSQLiteParser.parse("rollback");



    /**
     * Fixed in the constructor; close passes it to TraceManager to drop the trace scopes
     * registered for this session.
     */
    private final String sessionId;
    public static final String ALL_PERMISSION = "ALL";
    /**
     * Replaced by reset when a new fabric DB connection can be opened; lambdas that capture
     * this::connection always read the current value.
     */
    protected FabricDBConnection connection;
    /**
     * Every SQLite statement is prepared through this object, and auto-commit state is read from
     * it; setAsync, overrideTransaction and reset swap it.
     */
    private FabricTransaction transaction;
    /**
     * Holds the session options read everywhere in this class (SYNC, SYNC_ON_DEMAND,
     * ADDITIONAL_PERMISSIONS, ATTACH_POLICY and others); reset clears it and initScope refills
     * LOG_ID and EXECUTION_ID.
     */
    protected FabricSessionScope scope;
    private String remoteIP;
    private final AuthenticatedUser user;
    /**
     * When non-null, getUser returns it instead of the authenticated user; updateSession will not
     * grant ALL permissions while it is set.
     */
    private AuthenticatedUser impersonateUser;
    /**
     * Volatile so a close on one thread is seen by isClosed on another; it is set only after every
     * resource has been released.
     */
    private volatile boolean closed;

    private final SessionResultSetManager resultSetManager;
    /**
     * Schemas currently being synced; a non-empty stack makes authorize return true, and sync and
     * refreshInstance return early for a schema already on it, which stops a sync from re-entering
     * the same schema.
     */
    private final SyncStack syncStack = new SyncStack();
    private final Map<String, String> currentAsyncIids;

    private String protocol;

    /**
     * Synchronized because tasks may be added or removed while abort iterates over it; holds ids
     * of running FabricTask commands.
     */
    private final List<Long> commandStack;

    private Authorizer authorizer;

    private final SessionSerializer serializer = new FabricSessionSerializer(this);
    private DbInterfaceProxy ifaceProxy;

    private SessionSyncContext sessionSyncContext = new SessionSyncContext();
    /**
     * When non-null, statements and transaction control go to this proxy instead of the fabric
     * transaction.
     */
    private SystemDbProxy systemDbProxy = null;

    FabricSession(FabricDBConnection connection, AuthenticatedUser user) {
        // Uses FabricTransaction::create as the transaction factory.
        this(connection,user,FabricTransaction::create);
    }

    /**
     * The factory receives this session before resultSetManager, currentAsyncIids and commandStack
     * are assigned, so at that point those fields are still null; user and authorizer are already
     * set.
     */
    FabricSession(FabricDBConnection connection, AuthenticatedUser user, Function<FabricSession, FabricTransaction> txFactory) {
        this.connection = connection;

        this.user = user;
        authorizer = AuthorizationServices.instance().defaultAuth();
        transaction=txFactory.apply(this);
        // Hex form of this object's hashCode, for example 460141958 becomes "1b6d3586".
        this.sessionId = Integer.toHexString(this.hashCode());
        initScope();

        resultSetManager = new SessionResultSetManager();
        currentAsyncIids = new HashMap<>();
        applyRefLudbFunctions();
        commandStack = Collections.synchronizedList(new LinkedList<>());

        // The supplier gets a method reference rather than the connection itself, so the context
        // always uses whichever connection the session holds when it asks.
        sessionSyncContext.addIfNotExists(SyncContext.ContextType.DELETE_NON_UPDATED, () -> DeleteNonUpdatedContextFactory.create(this::connection));
    }

    /**
     * Builds a fresh scope with a log id and an execution id; a session nested under another root
     * session inherits that root's EXECUTION_ID, so the whole call chain shares one id, and a root
     * session gets a random UUID.
     */
    private void initScope() {
        scope = new FabricSessionScope();
        scope.put(Options.LOG_ID.name(), LogIdUtil.getOrCreateLogId());

        String uuid = Session.root()
                .filter(r -> r != this)
                .map(Session::scope)
                .map(s -> s.string(Options.EXECUTION_ID.name()))
                .orElseGet(() -> UUID.randomUUID().toString());
        scope.put(Options.EXECUTION_ID.name(), uuid);
    }

    @Override
    public String executionId() {
        return scope.string(Options.EXECUTION_ID.name());
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    public SessionResultSetManager resultSetManager() {
        return resultSetManager;
    }

    public SyncMode syncMode() {
        String mode = scope.string(Options.SYNC.name());
        // A SYNC value in the scope overrides the configured default; with no value set,
        // Fabric.config().SYNC_MODE applies.
        return mode == null ? Fabric.config().SYNC_MODE : SyncMode.parse(mode);
    }

    public SessionSyncContext sessionSyncContext() {
        return sessionSyncContext;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    void setRemoteIP(String remoteIP) {
        this.remoteIP = remoteIP;
    }


    public void doNotCreateJobsForDistributeLocalDc() {
        // Only sets a scope flag under the name LocalDCDistributionJob defines; nothing in this
        // class reads it.
        this.scope().put(LocalDCDistributionJob.DO_NOT_CREATE_JOBS_FOR_DISTRIBUTE_LOCAL_DC, true);
    }

    /**
     * Returns the session to a freshly opened state: scope, sync stack, proxies, authorizer,
     * impersonation, transaction and sync contexts are reset first, then a new fabric DB
     * connection is tried.
     */
    public void reset() {
        scope.clear();
        syncStack.clear();
        Util.safeClose(ifaceProxy);
        ifaceProxy = null;
        Util.safeClose(systemDbProxy);
        systemDbProxy = null;

        authorizer = AuthorizationServices.instance().defaultAuth();
        impersonateUser = null;

        Util.safeExecution(() -> transaction.close());
        Util.safeClose(this.sessionSyncContext);
        this.sessionSyncContext = new SessionSyncContext();
        // The new context must be registered again because the old one was just closed together
        // with its DELETE_NON_UPDATED entry.
        this.sessionSyncContext.addIfNotExists(SyncContext.ContextType.DELETE_NON_UPDATED, () -> DeleteNonUpdatedContextFactory.create(this::connection));
        try {
            // The old connection is kept until a new one is obtained; if getFabricDbConnection
            // throws, the field still points at the old connection and the catch branch keeps
            // using it.
            FabricDBConnection old = connection;
            connection = Fabric.getFabricDbConnection();
            Util.safeClose(old);
            transaction = FabricTransaction.create(this);
            applyRefLudbFunctions();
            // Needed because scope.clear above removed LOG_ID and EXECUTION_ID.
            initScope();
        }
        catch (Exception e) {
            log.warn("Failed to open new connection to fabricDB, will reuse old connection", e);
            // Reusing the old connection means its attachments would leak into the next use, so
            // every schema is detached before a new transaction is created on it.
            detachAll();
            transaction = FabricTransaction.create(this);
        }
    }

    /**
     * Result sets are closed first because detach refuses to run while result sets are open.
     */
    public void detachAll() {
        resultSetManager.close();
        for (String schema : connection.attachedSchemas()) {
            detach(schema);
        }
    }

    @Override
    public AuthenticatedUser getUser() {
        // The impersonated user, when set, replaces the real user for every authorization and log
        // message.
        return impersonateUser == null ? user : impersonateUser;
    }

    public LUType validateLuType(String luName){
        // Throws IllegalArgumentException for an unknown LU name instead of returning null, so
        // callers can use the result directly.
        LUType luType = Fabric.getTypeByName(luName);
        if (Objects.isNull(luType)) {
            throw new IllegalArgumentException(String.format("LU type %s doesn't exist.", luName));
        }
        return luType;
    }


    public SyncResponse attach(String luName, String iid){
        // Uses the session's current sync mode and, through the next overload, an empty
        // data-centre name.
        return attach(luName, iid, syncMode());
    }

    public SyncResponse attach(String luName, String iid, SyncMode mode){
        return attach(luName, iid, "", mode);
    }

    /**
     * Attaches one instance of an LU to this session and brings it up to date. Returns
     * DELTA_DUMMY_SYNC, a remote response, SKIP, DELTA_SKIP, the result of refreshInstance or the
     * result of sync; authorization and LU validation failures throw before anything is attached.
     */
    public SyncResponse attach(String luName, String iid, String dcName, SyncMode mode){
        log.info("START - ATTACH {}.{}", luName, iid);
        SyncResponse response = SyncResponse.FAILED;
        LUType luType = validateLuType(luName);
        // Runs before any attach or detach, so an unauthorized user changes nothing.
        auth(luName, iid);
        boolean autoCommit = getAutoCommit();
        // May detach a different iid of the same LU already attached, or throw if that LU has
        // changed inside the open transaction.
        String attachedIID = getAttachedIID(luName, iid);
        // attached() builds a new map on each call, so this is a snapshot; the finally block
        // detaches only the schemas that appear after it.
        Set<String> attachedBefore = attached().keySet();

        String node = null;
        // Partitioned delta applies only to proactive LUs when the delta storage is PARTITIONED.
        boolean partitionedDelta = luType.getProactiveIndicator() && IifProperties.getInstance().getDeltaStorage() == IifProperties.DeltaType.PARTITIONED;
        if (partitionedDelta && deltaConfig.PARTITIONED_DELTA_DUMMY_SYNC) {
            // In dummy mode the pending updates are consumed and the method returns without
            // attaching the instance.
            deltaDummySync(luName, iid);
            return SyncResponse.DELTA_DUMMY_SYNC;
        }
        if (partitionedDelta && !luName.equals("k2_ref") && !scope().bool(Options.SYNC_LOCAL_ONLY.name())) {
            // Owner lookup is skipped for k2_ref and when SYNC_LOCAL_ONLY is set; node stays null
            // then, and isRemote falls back to dcName affinity.
            node = findIidOwner(iid, luName);
        }

        boolean remote = isRemote(dcName, node);
        if (!Util.isEmpty(node)) {
            // A known owner replaces the requested data centre, so the remote request below goes
            // to the owner node.
            dcName = node;
        }

        // Only a DELTA_SKIP remote response falls through; in DELTA mode the local copy is checked
        // for delta errors, and in any other mode execution goes on to the local attach.
        if (remote && mode != SyncMode.OFF) {
            SyncRequest request = SyncRequest.remote(this, luType, iid, dcName);
            response = Util.rte(() -> SyncRequestHandler.submit(request));
            if (!response.isDeltaSkip()) {
                return response;
            }
            if (syncMode() == SyncMode.DELTA) {
                return syncDeltaWithErrors(luType, iid, dcName,luName);
            }
        }

        // For a previously synced instance (version other than 0) with no pending delta updates,
        // the attach is skipped entirely: DELTA_SKIP when LOCAL is set, SKIP in DELTA mode. Any
        // other case continues.
        if (partitionedDelta && !luType.isRef() && mode != SyncMode.OFF && !scope().bool(Options.SYNC_LOCAL_ONLY.name())) {
            long latestSyncVersion = LuInstanceDao.instance.getInstanceVersion(luName, iid);
            if (latestSyncVersion != 0 && !hasDeltaUpdates(luName, iid)) {
                if (scope().bool(Options.LOCAL.name())) {
                    return SyncResponse.DELTA_SKIP;
                }
                if(this.syncMode() == SyncMode.DELTA){
                    return SyncResponse.SKIP;
                }
            }
        }

        if (attachedIID != null && !remote && !this.isSyncOnDemand()) {
            // The same iid is already attached locally, so it is only refreshed; sync-on-demand
            // sessions skip this and re-attach so their lazy refresh logic applies.
            return refreshInstance(luName, iid);
        }

        log.debug("sync_mode={}", this.syncMode());
        // LUDB functions are registered before attach so that schema upgrade and sync can call
        // them.
        luType.applyLudbFunctions(this);
        Delta delta;
        if(this.scope.bool(Options.EMPTY_SCHEMA.name()) && FabricTransaction.isEmptySchemaIid(iid)){
            // Empty-schema iids use the overload without the last flag; every other attach passes
            // whether the session is not in an explicit transaction with sync OFF.
            delta = connection.attach(luName, iid, attachPolicy(), this.transaction().exclusiveAttach(iid));
        }
        else{
            delta = connection.attach(luName, iid, attachPolicy(), this.transaction().exclusiveAttach(iid), !isOffInTran());
        }

        try {
            // Applies any schema change reported by the attach before data is touched.
            DeltaHandler.handle(delta, connection, luName, luType.isRef());
            log.debug("SCHEMA UPGRADE {}.{}:[{}]", luName, iid, delta);

            if (delta.changed() && !autoCommit && !Utils.isReference(luName)) {
                // Marks the LU as changed in the open transaction; getAttachedIID uses this to
                // refuse swapping the LU's iid until the transaction ends.
                transaction.lusInTrx().add(luName);
            }

            // Empty-schema instances are attached but never synced.
            if(FabricTransaction.isEmptySchemaIid(iid)) {
                response = SyncResponse.SKIP;
                return response;
            }

            // With sync on demand, an LU that already has a version is not synced here; its tables
            // are refreshed later, just before a read executes.
            boolean isSODGet = isSyncOnDemandGET(luName);
            if (mode != SyncMode.OFF && SyncProtection.needsToSync(luName, iid, mode) && !isSODGet) {
                response = sync(luType, iid);
            } else {
                if (!isSODGet) {
                    // Sync-on-demand GETs are exempt because their data is loaded later; in every
                    // other case an OFF mode must not hide an instance that was never synced.
                    assertFirstSyncWithModeOff(luType, iid, mode);
                }
                response = SyncResponse.SKIP;
            }
        } finally {
            // response is still FAILED if sync failed or anything above threw, so in auto-commit
            // mode the schemas this call attached are detached again; inside a transaction they
            // stay.
            if (response == SyncResponse.FAILED && autoCommit) {
                // detach whatever this failed attach added
                attached().keySet().stream()
                        .filter(k -> !attachedBefore.contains(k))
                        .forEach(this::detach);
            }
        }
        log.info("FINISHED - ATTACH {}.{} ({})", luName, iid, response);
        return response;

    }

    private boolean isSyncOnDemandGET(String luName) {
        // True only when sync on demand is enabled and the LU already has a non-zero version.
        return getSyncOnDemandMode() != SyncOnDemandMode.FALSE && connection.version(luName) != 0;
    }

    private void assertFirstSyncWithModeOff(LUType luType, String iid, SyncMode sm) {
        // Throws only when sync is OFF, the iid is not a Fabric.isFdbOneAll iid, and either the LU
        // version is 0 or, outside Utils.isFdbOne, the finder says the instance needs its first
        // sync.
        if (sm == SyncMode.OFF && !Fabric.isFdbOneAll(iid) &&
                (connection.version(luType.luName) == 0 || (!Utils.isFdbOne &&
                        Util.rte(() -> IidFinderUtils.finderFirstSync(connection, luType.luName, luType.ludbEntityIDColumnObject.ludbObjectName)))))
            throw new FabricSessionException(String.format("Instance '%s.%s' was not found and sync is disabled.", luType.luName, iid));
    }

    private boolean isOffInTran() {
        // True when sync is OFF and an explicit transaction is open; attach then receives false as
        // its last argument.
        return syncMode()!=null && syncMode()==SyncMode.OFF && !transaction.getAutoCommit();
    }

    /**
     * Reads every pending partitioned-delta update, keeps the offset of the last one and deletes
     * updates up to it; the -1 start value means the stream was empty and nothing is deleted.
     * Errors are only logged.
     */
    private void deltaDummySync(String luName, String iid) {
        try {
            Stream<FinderQueueResult> deltaStream = PartitionedDeltaService.getInstance().readAllUpdates(luName, iid, false);
            AtomicLong lastOffset = new AtomicLong(-1);
            deltaStream.forEach(result -> lastOffset.set(result.getKafkaOffset()));
            if (lastOffset.get() != -1) {
                Util.rte(() -> PartitionedDeltaService.getInstance().deleteOldUpdates(luName, iid, lastOffset.get()));
            }
        } catch (Exception e) {
            log.error("Error in partitioned delta dummy sync", e);
        }
    }

    public MdbCache.Mode attachPolicy() {
        // Parallel GETs with sync OFF may attach from any cached copy.
        if (scope.bool(Options.MAIN_PARALLEL_GET.name())
                && syncMode()!=null && syncMode()== SyncMode.OFF) {
            return MdbCache.Mode.ANY;
        }
        // The scope value wins over the configured default and is upper-cased before parsing, so
        // "any" resolves to Mode.ANY.
        return Util.parseEnum(MdbCache.Mode.class, Util.def(scope.string(Options.ATTACH_POLICY.name()),
                Fabric.config().ATTACH_POLICY).toUpperCase());
    }

    private void applyRefLudbFunctions() {
        // Skipped when no LU type factory exists yet; otherwise the reference LU's functions are
        // registered on this session.
        var instance = LUTypeFactoryImpl.getInstance();
        if(instance!=null)
            instance.getRefType().ifPresent(luType -> luType.applyLudbFunctions(this));
    }

    @Override
    public boolean isInternal() {
        return user.isInternal();
    }

    @Nullable
    private String getAttachedIID(String luName, String iid) {
        // Returns the iid only when the same iid (compared ignoring case) is attached. A different
        // iid is detached first, unless the LU changed inside the open transaction, which throws
        // except when Fabric.isFdbOne() holds.
        String attachedIID = attached().get(luName);

        if (attachedIID != null && !attachedIID.equalsIgnoreCase(iid)) {
            if (!getAutoCommit() && this.transaction().lusInTrx().contains(luName) && !Fabric.isFdbOne())
                throw new UnsupportedOperationException(String.format("'%s' can't be detached while in transaction", luName));

            detach(luName);
            attachedIID = null;
        }

        return attachedIID;
    }


    public SessionSyncContext getSyncContext() {
        return this.sessionSyncContext;
    }

    public void resetSyncOnDemand(String luName) {
        ((SyncOnDemandContext)sessionSyncContext.getContext(SyncContext.ContextType.SYNC_ON_DEMAND)).removeSyncedTables(luName);
    }

    /**
     * Maps the method names used for LU authorization to PermissionActions; toString yields the
     * action's string, which is what authorizers compare.
     */
    private enum UserMethods {
        ALL(com.jaltenor.fabric.authentication.PermissionActions.ALL),
        READ(com.jaltenor.fabric.authentication.PermissionActions.READ),
        BATCH(com.jaltenor.fabric.authentication.PermissionActions.BATCH);
        public final com.jaltenor.fabric.authentication.PermissionActions pa;

        UserMethods(com.jaltenor.fabric.authentication.PermissionActions pa) {
            this.pa = pa;
        }

        @Override
        public String toString() {
            return pa.toString();
        }
    }


    /**
     * ALL and READ are always checked; BATCH is added only while IS_IN_BATCH_PROCESS_PROCESS is
     * set in the scope.
     */
    private String[] getAuthUserMethods(){
        return Stream.of(UserMethods.values())
                .filter(um -> um != UserMethods.BATCH || scope().bool(Options.IS_IN_BATCH_PROCESS_PROCESS.name()))
                .map(Object::toString)
                .toArray(String[]::new);
    }


    private void auth(String luName, String iid) {
        // Passing any one of the listed methods is enough; failure throws and success is logged
        // with the effective user.
        if (!authorize(getAuthUserMethods(), luName, iid))
            throw new UnauthorizedException(String.format("Access to [%s.%s] by user %s isn't authorized.", luName, iid, getUser().name()));
        else
            log.info("Access to [{}.{}] by user {} is authorized.", luName, iid, getUser().name());
    }

    public void assertReadAuth(String luName) {
        // An empty iid asks only for access to the LU as a whole.
        auth(luName, "");
    }


    /**
     * Outside an explicit transaction and with sync on demand, refreshes each queued LU that is
     * attached with a non-empty-schema iid. Every queued entry is removed whether or not it was
     * refreshed, so each LU is refreshed at most once per pass.
     */
    public void refresh() {
        try {
            if (!this.getAutoCommit()) return;

            if (isSyncOnDemand()) {
                var attached = attached();
                Iterator<String> tablesIter = ((SyncOnDemandContext) sessionSyncContext.getContext(SyncContext.ContextType.SYNC_ON_DEMAND)).toSyncIterator();
                String k;
                while(tablesIter.hasNext()) {
                    k = tablesIter.next();
                    if (attached.containsKey(k)&&!FabricTransaction.isEmptySchemaIid(attached.get(k))) {
                        refreshInstance(k, attached.get(k));
                    }
                    tablesIter.remove();
                }

            }
        } catch (Exception e) {
			// In sync-on-demand mode a failed refresh must stop the statement waiting on it;
			// otherwise the error is only logged.
			if(isSyncOnDemand()) throw e;
	
            log.error("failed to refresh", e);
        }
    }


    public boolean isSyncOnDemand() {
        return getSyncOnDemandMode()!=SyncOnDemandMode.FALSE;
    }

    public SyncOnDemandMode getSyncOnDemandMode() {
        String mode = scope.string(Options.SYNC_ON_DEMAND.name());
        // Same override rule as syncMode: a scope value beats the configured default.
        return mode == null ? Fabric.config().SYNC_ON_DEMAND : SyncOnDemandMode.parse(mode);
    }

    public boolean syncProtectionDisabled() {
        String key = Options.SYNC_PROTECTION.name();
        // Delegates to the scope's disabled check for the SYNC_PROTECTION key.
        return scope().disabled(key);
    }


    /**
     * Syncs an already attached instance when the mode allows and SyncProtection says it is due,
     * reloading metadata and LUDB functions first; otherwise SKIP, after the OFF-mode first-sync
     * check.
     */
    public SyncResponse refreshInstance(String lu, String iid) {
        // Fabric.isFdbOneAll iids are never synced.
        SyncMode mode = Fabric.isFdbOneAll(iid) ? SyncMode.OFF : syncMode();

        LUType luType = validateLuType(lu);

        SyncResponse response = SyncResponse.SKIP;
        if (mode != SyncMode.OFF && SyncProtection.needsToSync(lu, iid, mode)) {
            // An instance whose schema is already being synced on this session is left as is, so a
            // sync never triggers itself.
            if(syncStack.containsSchema(Utils.getSchemaName(lu)))return response;
            this.connection.refreshMetadata(lu);
            luType.applyLudbFunctions(this);
            response = sync(Fabric.getTypeByName(lu), iid);
        }
        else {
            assertFirstSyncWithModeOff(luType, iid, mode);
        }

        return response;
    }

    @Override
    public FabricSessionScope scope() {
        return scope;
    }



    /**
     * Only internal users may be elevated; the value is a comma-separated list of
     * PermissionActions names read by hasAdditionalPermissions.
     */
    public FabricSession elevateToPermissions(String permissions) {
        if (!getUser().isInternal()) throw new FabricSessionException("Session's permissions cannot be elevated");
        scope().put(Options.ADDITIONAL_PERMISSIONS.name(), permissions);
        return this;
    }

    public boolean isSuperUser() {
        // Passes when the ALL action is granted by any route authorize accepts, including an
        // active sync.
        return authorize(PermissionActions.ALL.toString());
    }

    /**
     * Runs one local sync request with full permissions. Delete-type responses delete the instance
     * and throw FabricSessionException; every exit pops the stack and restores the permissions and
     * current session it changed.
     */
    public SyncResponse sync(LUType luType, String iid) {
        String luName = luType.luName;
        log.info("START - sync {}.{}", luName,iid);
        String schema = luType.parseLuTableSchema(iid).schemaName;
        // A schema already on the stack is being synced further up this call chain.
        if (syncStack.containsSchema(schema)) return SyncResponse.SKIP;

        // The caller's extra permissions are saved so the finally block can restore them exactly,
        // or remove the key if there were none.
        String previousPermissions = scope.contains(Options.ADDITIONAL_PERMISSIONS.name()) ? scope.string(Options.ADDITIONAL_PERMISSIONS.name()) : null;
        scope.put(Options.ADDITIONAL_PERMISSIONS.name(), FabricSession.ALL_PERMISSION);
        syncStack.push(schema,iid);
        SyncResponse response = SyncResponse.FAILED;

        // Only a call that actually set the current session clears it, so nested syncs leave the
        // outer setting in place.
        boolean sessionSet = Session.setCurrent(this);
        try {
            SyncOnDemandContext sodCtx = (SyncOnDemandContext) sessionSyncContext.getContext(SyncContext.ContextType.SYNC_ON_DEMAND);

            SyncRequest request = SyncRequest.local(this, luType, iid, syncMode(), getUser().name());
            sodCtx.setMode(getSyncOnDemandMode());
            String userRejectionMessage="";
            try {
                response = Util.rte(() -> SyncRequestHandler.submit(request));
            } catch (RejectedEntityException rejection) {
                userRejectionMessage = rejection.getMessage();
                response = SyncResponse.INSTANCE_REJECTED;
            }
            // The LU has just been synced, so its queued sync-on-demand tables are dropped.
            sodCtx.removeToSyncTables(luType.luName);
            if (response.deleteInstance()) {
                DeleteInstance.delete(this, luName, iid, GlobalProperties.getInstance().PARTIAL_INSTANCE_DELETE);
                // response.text() is a format string filled with the LU name and iid, for example
                // giving a message about instance "Customer.42".
                String msg = String.format(response.text(), luName, iid);
                if(!Util.isEmpty(userRejectionMessage)){
                    msg = String.format("%s | %s",userRejectionMessage,msg);
                }
                // Set before throwing so the finally block does not record this iid as failed in
                // the transaction.
                response=SyncResponse.UPDATE;
                throw new FabricSessionException(msg);
            }
            return response;
        } finally {
            SyncItem item = syncStack.pop();
            // A sync that threw before returning leaves FAILED here, and the transaction remembers
            // the schema and iid.
            if(response==SyncResponse.FAILED)
                this.transaction.addFailedIid(item.getSchema(),item.getIid());
            if (previousPermissions != null) {
                scope.put(Options.ADDITIONAL_PERMISSIONS.name(), previousPermissions);
            } else {
                scope.remove(Options.ADDITIONAL_PERMISSIONS.name());
            }
            if(sessionSet) Session.cleanCurrent();
            log.info("FINISHED - sync {}.{} ({})", luName,iid,response);
        }

    }

    @Override
    public FabricDBConnection connection() {
        return connection;
    }

    @Override
    public String environment() {
        String environment = scope.string(Options.ENVIRONMENT.name());
        // An empty or missing ENVIRONMENT option falls back to the interfaces manager's active
        // environment.
        return StringUtils.isEmpty(environment) ? InterfacesManager.getInstance().getActiveEnvironment() : environment;
    }

    public boolean authorize(String[] methods, String luName, String iid) {
        // Access is granted without asking the authorizer during any sync, or when the scope's
        // additional permissions cover one of the methods.
        return !syncStack.isEmpty()
                || hasAdditionalPermissions(methods)
                || authorizer.authorize(getUser().roles(), methods, luName, iid);
    }

    /**
     * Splits ADDITIONAL_PERMISSIONS on commas and maps each name with PermissionActions.valueOf,
     * which throws IllegalArgumentException for an unknown name; for example "READ,BATCH" matches
     * a methods array that holds READ's string.
     */
    private boolean hasAdditionalPermissions(String[] methods) {
        List<String> list = Arrays.asList(methods);
        String name = Options.ADDITIONAL_PERMISSIONS.name();
        if (scope().contains(name))
            return Stream.of(scope().string(name).split(","))
                    .parallel()
                    .map(PermissionActions::valueOf)
                    .anyMatch(permission -> list.contains(permission.toString()));
        return false;
    }

    /**
     * A detach that fails with SQLite's generic "SQL error or missing database" message while a
     * transaction or result set is open is reported as IllegalStateException with that reason;
     * every other failure is rethrown as is.
     */
    public void detach(String luName) {
        try {
            connection.detach(luName);
        } catch (Exception e) {
            SQLiteException cause = Util.unwrapCause(e, SQLiteException.class);
            if (shouldHandleDetachFail(cause)) {
                boolean inTransaction = !this.getAutoCommit();
                boolean hasOpenResultSets = resultSetManager.hasOpenResultSets();
                if (inTransaction || hasOpenResultSets) {
                    throw new IllegalStateException("Cannot detach LU while there are open result sets and/or in transaction");
                }
            }
            throw e;
        }
    }

    private boolean shouldHandleDetachFail(SQLiteException cause) {
        // All three conditions must hold: a SQLiteException was found in the cause chain, its code
        // is SQLITE_ERROR and its message has that exact prefix.
        return (cause != null) && (SQLiteErrorCode.SQLITE_ERROR.code == cause.getErrorCode()) && (cause.getMessage().startsWith("[SQLITE_ERROR] SQL error or missing database "));
    }

    /**
     * Builds a new schema-to-iid map from the connection on every call, so callers that need a
     * stable view must keep the result.
     */
    public Map<String, String> attached() {
        return Stream.of(connection.attachedSchemas())
                .collect(Collectors.toMap(key -> key, key -> connection.iid(key)));
    }

    public void set(SessionProperties properties) {
        // Restores session state from stored properties through the serializer.
        serializer.deserialize(properties);
    }

    @Override
    public void set(String key, Object value) throws SQLException {
        // Routed through SetCommand so a programmatic set follows the same path as a SET
        // statement, with the value converted to a string first.
        SetCommand.setSingle(this, key, ParamConvertor.toString(value), null);
    }

    @Override
    public String serialize(SerializeProperties... prop) {
        return serializer.serialize(prop);
    }

    @Override
    public void updateSession(String data, boolean elevatePermissions) {
        // When elevation is asked for, ALL is granted only if no user is impersonated.
        serializer.deserialize(data);
        if(elevatePermissions && impersonateUser == null) {
            scope.put(Options.ADDITIONAL_PERMISSIONS.name(), "ALL");
        }
    }

    public boolean isDbIfaceProxyOn() {
        // A proxy that has closed itself counts as off, so statements go back to the fabric
        // engine.
        return ifaceProxy != null && !ifaceProxy.isClosed();
    }

    public boolean isSystemDbProxy() {
        return systemDbProxy != null;
    }

    /**
     * Replaces any active interface proxy with one for the given interface and this session's
     * environment; the proxy receives reset as its callback. Construction errors are rethrown with
     * the cause kept.
     */
    public void enterDbIfaceProxyMode(String iface)
            throws SQLException {
        if (isDbIfaceProxyOn()) {
            Util.safeClose(ifaceProxy);
        }

        try {
            ifaceProxy = new DbInterfaceProxy(iface, environment(), this::reset);
        } catch (SQLException se) {
            throw new SQLException("Failed to enter db proxy mode. Error: "
                    + "\r\n" + se.getMessage(), se);
        }
    }

    public void enterSystemDbProxyMode(){
        if (isSystemDbProxy()) {
            Util.safeClose(systemDbProxy);
        }
        // The proxy receives exitSystemDbProxyMode as its callback, which lets it end proxy mode
        // itself.
        systemDbProxy = new SystemDbProxy(this::exitSystemDbProxyMode);
    }

    public void exitSystemDbProxyMode(){
        if (isSystemDbProxy()) {
            Util.safeClose(systemDbProxy);
        }
        systemDbProxy = null;
    }

    /**
     * Super users are never restricted; otherwise true when any attached schema that resolves to
     * an LU type has security profile entries.
     */
    public boolean checkSecurityProfiles(boolean isSuperUser) {
        if (isSuperUser) {
            return false;
        }
        var luSecProfile = this.attached().keySet().stream()
                .map(Fabric::tryGetTypeByName)
                .filter(Optional::isPresent)
                .flatMap(lu -> lu.get().getSecurityProfiles().getSecurityProfilesInfo().stream())
                .toList();

        return !Util.isEmpty(luSecProfile);
    }

    public boolean forceDeepParse(boolean isSuperUser) {
        // The whole || chain is the ternary condition: auto MDB scope, sync on demand or empty
        // schema always force a deep parse; otherwise it depends on security profiles.
        return scope().bool(Options.AUTO_MDB_SCOPE.name()) || isSyncOnDemand() || this.scope.bool(Options.EMPTY_SCHEMA.name()) ? true
                : checkSecurityProfiles(isSuperUser);
    }

    @Override
    public Statement createStatement() {
        // The interface proxy is checked before the system DB proxy, so it wins when both are
        // active.
        if (isDbIfaceProxyOn()) {
            return ifaceProxy.createStatement();
        }
        if (isSystemDbProxy()) {
            return systemDbProxy.createStatement();
        }
        FabricStatement fabricStatement = new FabricStatement(this);
        return SessionStatementWrapper.wrap(fabricStatement, this, fabricStatement::getAuditInfo);
    }

    /**
     * Supported SQLite statements go to the SQLite engine, except fabric commands under
     * AUTO_MDB_SCOPE, whose embedded command text is parsed as a Fabric statement; null or
     * unsupported parses also go to the Fabric parser with the original SQL.
     */
    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        if (isDbIfaceProxyOn()) {
            return ifaceProxy.prepareStatement(sql);
        }
        if (isSystemDbProxy()) {
            return systemDbProxy.prepareStatement(sql);
        }

        boolean autoMdbScope = scope().bool(Options.AUTO_MDB_SCOPE.name());
        // Computed once and used both for deep parsing and for the security view check.
        boolean superUser = isSuperUser();
        SQLiteStatement sqlStmt = FabricStatement.parseSQLite(sql, forceDeepParse(superUser), superUser);
        // Runs before any routing, so a forbidden view is rejected even for statements that end up
        // on the Fabric parser.
        validateSecurityProfilesViewsAccess(sqlStmt,superUser);
        if (sqlStmt != null && sqlStmt.getType().isSupported()) {
            if (!autoMdbScope || !sqlStmt.isFabricCmdSql()) {
                return sqliteEngine(sqlStmt);
            }
            // Replaces the SQL text so the Fabric parser below sees only the embedded command.
            sql = sqlStmt.getFabricCmd();
        }
        com.jaltenor.fabric.parser.statement.Statement fabricStmt = FabricStatement.parseFabric(sql);
        FabricPreparedStatement fabricPreparedStatement = new FabricPreparedStatement(this, fabricStmt);
        return SessionStatementWrapper.wrap(fabricPreparedStatement, this, fabricPreparedStatement::getAuditInfo);
    }


    /**
     * Super users and Fabric commands (no SQLite statement) skip the check. Any referenced table
     * name that is a security-profile view is rejected.
     */
    public void validateSecurityProfilesViewsAccess(SQLiteStatement sqlStmt, boolean superUser) {
        if(superUser || sqlStmt == null){
            return;
        }
        if (!Util.isEmpty(sqlStmt.getTablesTokens()))
            sqlStmt.getTablesTokens().forEach(t -> {
                if (SecurityProfilesHolder.instance().getAllViews().contains(t.getValue()))
                    throw new IllegalArgumentException(String.format("Access to view '%s' is not permitted", t.getValue()));
            });
    }

    /**
     * Checks the permissions the statement type requires, queues sync-on-demand tables and
     * prepares the statement in the current transaction. The result is wrapped for result-set
     * tracking (buffered when BUFFER_RESULT_SET is set) and, for sync-on-demand reads, a refresh
     * before execution.
     */
    @NotNull
    private PreparedStatement sqliteEngine(SQLiteStatement sqlStmt) throws SQLException {
        if (!PermissionVerifier.verifyUserPermissions(this, sqlStmt.getType().requiredPermissions())) {
            throw new UnauthorizedException("You are not allowed to perform this action");
        }

        // Tables must be queued before execution, because refreshBeforeExecute refreshes only what
        // is queued.
        collectOnDemandTables(sqlStmt);
        PreparedStatement preparedStatement = resultSetManager.wrap(transaction.prepare(sqlStmt), scope().bool(Options.BUFFER_RESULT_SET.name()));

        if (!sqlStmt.getType().isWrite() && isSyncOnDemand()) {
            preparedStatement = refreshBeforeExecute(preparedStatement);
        }
        // Audit info carries the parsed statement and an empty parameter map.
        return SessionStatementWrapper.wrap(preparedStatement, this, () -> new SessionStatementWrapper.AuditInfo(sqlStmt, Collections.emptyMap()));
    }

    /**
     * For reads under sync on demand outside an explicit transaction, each non-system table is
     * mapped to its LU, and non-reference LUs are queued for refresh with that table name.
     */
    public void collectOnDemandTables(SQLiteStatement sqlStmt) {
        if (!sqlStmt.getType().isWrite() && isSyncOnDemand() && this.getAutoCommit()) {
            for (String t : sqlStmt.getTablesAndSchema()) {
                TableSchema ts = TableSchema.parse(t);
                if (Utils.isSystemTable(ts.tableName)) continue;
                String lu = tryFindAttachedLu(ts);
                if (!Utils.isReference(lu)) {
                    ((SyncOnDemandContext) this.sessionSyncContext.getContext(SyncContext.ContextType.SYNC_ON_DEMAND))
                            .addToSyncTable(lu, ts.tableName);
                }
            }
        }
    }

    /**
     * An explicit schema wins; a single attached LU is used as is; otherwise the schemas known to
     * contain the table are narrowed to attached ones when any overlap, and exactly one must
     * remain. For example, a table found in A and B with only B attached resolves to B, while
     * neither attached leaves two and throws.
     */
    private String tryFindAttachedLu(TableSchema ts) {
        if (!Util.isEmpty(ts.schemaName)) return ts.schemaName;
        if (this.attached().size() == 1) return this.attached().keySet().iterator().next();
        Set<String> schemes = SchemaMetadata.instance().tableSchemas(ts.tableName);
        Set<String> attachedSchemes = new HashSet<>(schemes);
        attachedSchemes.retainAll(attached().keySet());
        if (!attachedSchemes.isEmpty()) schemes = attachedSchemes;
        if(schemes.size()>1) throw new IllegalArgumentException(String.format("Multiply schemas found for table %s",ts.tableName));
        if(schemes.size()==0) throw new IllegalArgumentException(String.format("No schema found for table %s",ts.tableName));
        return schemes.iterator().next();
    }

    /**
     * execute refreshes queued LUs before running; executeQuery goes through that execute, so it
     * refreshes too, and throws when the statement produced no result set.
     */
    private PreparedStatement refreshBeforeExecute(PreparedStatement returnedStmt) {
        return new PreparedStatementDelegate(returnedStmt){
            @Override
            public boolean execute() throws SQLException {
                FabricSession.this.refresh();
                return super.execute();
            }
            @Override
            public ResultSet executeQuery() throws SQLException {

                if(execute())
                    return getResultSet();

                throw  new SQLException("Statement doesn't have a result set");
            }
        };
    }

    /**
     * Attaches the local copy without the extra flag and checks it for delta errors; if there are
     * any, a remote sync runs with SYNC forced to ON, and the finally block sets DELTA again.
     * Without errors the local copy is used as is with SKIP.
     */
    private SyncResponse syncDeltaWithErrors(LUType luType, String iid, String dcName , String luName) {
        connection().attach(luName, iid, attachPolicy() ,false);
        boolean deltaErrors = Util.rte(() -> hasDeltaErrors(luName));
        if (deltaErrors) {
            scope().put(Options.SYNC.name(), SyncMode.ON.name());
            try {
                SyncRequest remoteRequest = SyncRequest.remote(this, luType, iid, dcName);
                return Util.rte(() -> SyncRequestHandler.submit(remoteRequest));
            } finally {
                scope().put(Options.SYNC.name(), SyncMode.DELTA.name());
            }
        }
        return SyncResponse.SKIP;
    }

    private boolean hasDeltaUpdates(String lu, String iid) {
        try {
            // An unknown owner counts as having updates, so attach does not skip the sync on
            // incomplete information.
            return PartitionedDeltaService.getInstance().hasUpdates(lu, iid);
        } catch (DeltaOwnerNotFoundException e) {
            log.debug("Partition delta - can't find the owner node for lu '{}', iid '{}'", lu, iid);
            return true;
        }
    }


    /**
     * The LU name is used as the schema of the _k2_delta_errors table, and LIMIT 1 makes this an
     * existence check.
     */
    private boolean hasDeltaErrors(String lu) throws SQLException {

        String sql  = String.format("SELECT * FROM %s._k2_delta_errors LIMIT 1" ,lu);
        try(PreparedStatement prpStmt = connection().prepareStatement(sql);
            ResultSet resultSet = prpStmt.executeQuery()){
            if(resultSet.next())
                return true;
        }
        return false;
    }

    /**
     * A known owner decides on its own: remote when its GUID differs from this node's. Otherwise a
     * null affinity means local, and any other value is checked against this node's affinity.
     */
    private boolean isRemote(String affinity, String owner) {
        if (!Util.isEmpty(owner)) {
            return !FabricClusterAPI.getMe(Consistency.LOCAL_QUORUM).getGUID().equals(owner);
        }
        if (affinity == null) return false;

        boolean amIMeetAffinity = Fabric.amIMeetAffinity(affinity);
        log.info("{} get request", amIMeetAffinity ? "local" : "remote");
        return !amIMeetAffinity;
    }

    @Nullable
    private String findIidOwner(String iid, String luName) {
        // Empty-schema iids are treated as owned by this node, so they are always attached
        // locally.
        if(this.scope.bool(Options.EMPTY_SCHEMA.name()) && FabricTransaction.isEmptySchemaIid(iid)) return FabricClusterAPI.getMe(Consistency.LOCAL_QUORUM).getGUID();
        String node = null;
        try {
            node = IidRangeAssignor.getInstance().getIidOwner(luName, iid);
        } catch (DeltaOwnerNotFoundException e) {
            log.debug("Partition delta - can't find the owner node for lu '{}', iid '{}'", luName, iid);
        }
        return node;
    }


    /**
     * Synchronized and idempotent; proxies, result sets and the transaction are closed before the
     * connection they use, and closed is set last.
     */
    @Override
    public synchronized void close() throws SQLException {
        if (isClosed()) return;

        Util.safeClose(ifaceProxy);
        ifaceProxy = null;
        Util.safeClose(systemDbProxy);
        systemDbProxy = null;
        resultSetManager.close();
        Util.safeClose(transaction);
        if (!connection.isClosed()) {
            Util.safeClose(connection);
        }
        TraceManager.instance().removeScopeSessions(this.getSessionId());
        Util.safeClose(this.sessionSyncContext);
        closed = true;
    }

    public boolean authorize(String method) {
        // Checks a single method with no LU or iid.
        return authorize(new String[]{method}, null, null);
    }

    public SyncItem currentSyncItem() {
        // Returns the top entry without removing it, that is the sync currently running on this
        // session.
        return syncStack.peek();
    }

    void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Returns this session when it matches the requested type, otherwise asks the underlying
        // connection.
        return iface.isInstance(this) ? (T) this : connection.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || connection.isWrapperFor(iface);
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // Validity is that of the underlying fabric DB connection.
        return connection.isValid(timeout);
    }


    @Override
    public boolean isClosed() {
        return closed;
    }


    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        if (isDbIfaceProxyOn()) {
            return ifaceProxy.getMetaData();
        }
        // Wraps the connection's metadata so that this session is passed along with it.
        return new FabricSessionDatabaseMetaData(connection.getMetaData(), this);
    }

    /**
     * With the system DB proxy, true commits and false begins a transaction. Otherwise an
     * unchanged value does nothing, true runs COMMIT and false runs BEGIN, so turning auto-commit
     * back on commits the pending work.
     */
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        if(isSystemDbProxy()) {
            if (autoCommit) {
                systemDbProxy.commit();
            } else {
                systemDbProxy.beginTransaction();
            }
            return;
        }
        if(transaction.getAutoCommit() == autoCommit) return;
        if (autoCommit) {
            transaction.execute(commit);
        } else {
            transaction.execute(begin);
        }
    }

    @Override
    public boolean getAutoCommit() {
        if(isSystemDbProxy()) {
            // Auto-commit in proxy mode means the proxy has no open transaction.
            return !systemDbProxy.isTransaction();
        }
        else {
            return transaction.getAutoCommit();
        }
    }

    @Override
    public void commit() throws SQLException {
        if(isSystemDbProxy()) {
            systemDbProxy.commit();
            return;
        }
        // The pre-parsed COMMIT goes through the transaction like any other statement.
        transaction.execute(commit);
    }

    @Override
    public void rollback() throws SQLException {
        if(isSystemDbProxy()) {
            systemDbProxy.rollback();
            return;
        }
        transaction.execute(rollback);
    }

    /**
     * Switches between AsyncTransaction and Transaction; it is a no-op when ASYNC_TRX already
     * equals the request, is refused under Fabric::assertNotFdbOne, and throws inside an open
     * transaction.
     */
    public void setAsync(boolean async ) {
        if (scope.bool(Options.ASYNC_TRX.name()) == async) return;
        Util.rte(Fabric::assertNotFdbOne);
        if (!getAutoCommit()) {
            throw new UnsupportedOperationException("can't change transaction mode inside a transaction!");
        }
        this.transaction = async ? new AsyncTransaction(this) : new Transaction(this);
    }

    public FabricTransaction transaction(){
        return transaction;
    }

    public Map<String, String> getCurrentAsyncIids() {
        return currentAsyncIids;
    }

    public void overrideTransaction(FabricTransaction transaction) {
        // Replaces the transaction without closing or checking the current one.
        this.transaction = transaction;
    }

    @Override
    public void abort(Executor executor) {
        commandStack.forEach(FabricTask.manager()::abort);
    }


    public void addCommand(long id) {
        commandStack.add(id);
    }

    public List<Long> getCommandStack() {
        // Returns a copy, so callers can iterate it while commands are added or removed.
        return new ArrayList<>(commandStack);
    }

    public void removeCommand(long id) {
        // A long cannot narrow to int, so this calls remove(Object) with a boxed Long and removes
        // the first matching id rather than an index.
        commandStack.remove(id);
    }

    public void impersonate(String userJson) {
        // The generated user stays in force until reset clears it.
        this.impersonateUser = this.user.generate(userJson);
    }
}
