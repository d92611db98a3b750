/*
 * Runs the DROP statement for roles, LU types, users and tokens. On the coordinator, coordinate
 * runs the type's checks and coordinator work through switchFunc, then sends the same query to the
 * cluster nodes through NodesDistributor. Only after a successful distribution does it run the
 * PostProcess that switchFunc returned. On each node, executeLocal runs switchFunc in local mode.
 * Only LU type drops return a real PostProcess, which removes globals, LU type metadata, schema,
 * finder delta jobs and CDC tables; the coordinator work for an LU type holds that LU's write lock
 * while cache tables are dropped and batch jobs are cancelled.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.NodeDistributorParams;
import com.jaltenor.cdbms.NodesDistributor;
import com.jaltenor.cdbms.batchProcess.BatchProcessDetails;
import com.jaltenor.cdbms.batchProcess.BatchProcessStatus;
import com.jaltenor.cdbms.commonArea.jobs.ReplicateCommonTableJobStarter;
import com.jaltenor.cdbms.commonArea.jobs.SyncCommonTableJobStarter;
import com.jaltenor.cdbms.config.TableProperties;
import com.jaltenor.cdbms.dao.LUTypeInfoDao;
import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.cdbms.exceptions.UnauthorizedException;
import com.jaltenor.cdbms.finder.LuDaoFactory;
import com.jaltenor.cdbms.finder.LuDaoInterface;
import com.jaltenor.cdbms.finder.PartitionDeltaJobsStatus;
import com.jaltenor.cdbms.finder.PartitionedDeltaService;
import com.jaltenor.cdbms.finder.jobs.IidFinderJobUtils;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobsUtils;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LuTypeNotFoundException;
import com.jaltenor.cdbms.lut.LutLocks;
import com.jaltenor.cdbms.lut.MTableDeployUtil;
import com.jaltenor.cdbms.securityProfiles.SecurityProfilesHolder;
import com.jaltenor.cdbms.shared.GlobalSettingsDao;
import com.jaltenor.cdbms.shared.GlobalSettingsDaoFactory;
import com.jaltenor.cdbms.shared.IifProperties;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.fabric.authentication.AuthenticationServices;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.cdc.CdcUpdater;
import com.jaltenor.fabric.cdc.msgs.CdcSchemaUpdate;
import com.jaltenor.fabric.cdc.msgs.CdcTableUpdate;
import com.jaltenor.fabric.cdc.msgs.CdcUpdateType;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.stats.Stats;
import com.jaltenor.fabric.commonArea.CommonTablesManagerFactory;
import com.jaltenor.fabric.commonArea.common.config.CommonAreaConfig;
import com.jaltenor.fabric.fabricdb.metadata.Delta;
import com.jaltenor.fabric.fabricdb.metadata.Schema;
import com.jaltenor.fabric.fabricdb.metadata.Table;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.FabricDistributedCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.common.DeltaHandler;
import com.jaltenor.fabric.session.security.PermissionVerifier;
import com.jaltenor.fabric.session.sql.SchemaMetadata;
import com.jaltenor.mdbf.finder.StreamSyncTableProperties;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class DropCommand extends FabricDistributedCommand<CommandDefinition.DROP> {
    private final static Log logger = Log.a(DropCommand.class);
    /**
     * Deferred cleanup step; coordinate calls execute only when both the switchFunc call and the
     * node distribution succeeded.
     */
    @FunctionalInterface
    public interface PostProcess{
        void execute();
    }
    /**
     * Stats whose per-LU entries removeLUStatsMetrics resets when an LU type is dropped locally;
     * it holds only the solution-deploy stat.
     */
    private static final List<Stats> statsList = new ArrayList<>(Collections.singletonList(Stats.solutionDeploy));
    
    public DropCommand() {
    }

    /**
     * Matched by getType against the upper-cased TYPE parameter, so 'drop lutype' and 'DROP
     * LUTYPE' select the same value.
     */
    enum DropType {
        ROLE,
        LUTYPE,
        USER,
        TOKEN
    }

    /**
     * Node-side path: runs the type's local drop and discards the returned PostProcess, since the
     * post-drop cleanup is done once, by the coordinator.
     */
    @Override
    protected FabricResult executeLocal(FabricSession session, StatementParams<CommandDefinition.DROP> statementParams) {
        switchFunc(session, statementParams, getType(statementParams), false);
        return FabricResult.ZERO_ROWS_AFFECTED;
    }

    @Override
    protected FabricResult coordinate(FabricSession session, StatementParams<CommandDefinition.DROP> statementParams) {
        // Stays true only when no exception was thrown and the distributor reported completion;
        // the finally block reads it to decide whether to run the post action.
        boolean isSuccess = true;
        PostProcess postAction = null;
        try {
            postAction = switchFunc(session, statementParams, getType(statementParams), true);
            // The third flag is set only for LU type drops on an fdbOne deployment.
            try (NodesDistributor distributor = new NodesDistributor(session, new NodeDistributorParams(true, true, getType(statementParams) == DropType.LUTYPE && Fabric.isFdbOne()))) {
                isSuccess = distributor.execute(statementParams.query(), statementParams.preparedParams(), true).didCompletedSuccessfully();
            }
        } catch (Exception e) {
            isSuccess = false;
            // Rethrown after the flag is cleared, so a failed check or distribution skips the post
            // action but still reaches the caller.
            throw e;
        } finally {
            if(isSuccess && postAction != null) {
                postAction.execute();
            }
        }
        String luName = getLuName(statementParams);
        // Outside fdbOne, the finder DAO cached under the upper-cased NAME is released for every
        // drop type; a failure is only logged, so the completed drop still reports one affected
        // row, as it also does when the distributor reported failure and only the post action was
        // skipped.
        if(!Utils.isFdbOne) {
            try {
                LuDaoFactory.dropLuDao(luName.toUpperCase());
            } catch (Throwable t) {
                logger.error("Failed to release iidf Dao for " + luName, t);
            }
        }
        return FabricResult.ONE_ROW_AFFECTED;
    }

    /**
     * Dispatches to the per-type handler, and isCoordinator tells each handler whether to run the
     * coordinator-only checks and work. Only LUTYPE returns its own PostProcess; every other type
     * falls through to the no-op action.
     */
    PostProcess switchFunc(FabricSession session, StatementParams<CommandDefinition.DROP> statementParams, DropCommand.DropType type, boolean isCoordinator) {
        switch (type) {
            case ROLE:
                processDropRole(session, statementParams, isCoordinator);
                break;
            case LUTYPE:
                return processDropLuType(session, statementParams, isCoordinator);
            case USER:
                processDropUser(session, statementParams, isCoordinator);
                break;
            case TOKEN:
                processDropToken(session, statementParams, isCoordinator);
                break;
            default:
                logger.error("Unrecognized Drop command");
        }
        return () -> {};
    }

    /**
     * Upper-cases the TYPE parameter before parsing; if parseEnum yields null, requireNonNull
     * throws a NullPointerException that names the option.
     */
    private DropType getType(StatementParams<CommandDefinition.DROP> statementParams) {
        String option = statementParams.first().string(CommandDefinition.DROP.TYPE).toUpperCase();
        DropType type = Util.parseEnum(DropType.class, option);
        return Objects.requireNonNull(type, String.format("unknown DROP option %s", option));
    }

    /**
     * Reads the NAME parameter, which holds the LU name for LU drops and the object's name for the
     * other types.
     */
    private String getLuName(StatementParams<CommandDefinition.DROP> statementParams) {
        return statementParams.first().string(CommandDefinition.DROP.NAME);
    }

    /**
     * Superuser-only. The coordinator rejects unknown roles; nodes skip that check.
     */
    private void processDropRole(FabricSession session, StatementParams<CommandDefinition.DROP> statementParams, boolean isCoordinator) {
        if (!session.authorize(PermissionActions.ALL.toString())) {
            throw new UnauthorizedException("Only superusers are allowed to perform DROP ROLE queries");
        }
        String roleName = statementParams.first().string(CommandDefinition.DROP.NAME);
        if (isCoordinator && !SecurityDao.instance.checkIfRoleExists(roleName)) {
            throw new IllegalArgumentException(String.format("Role %s doesn't exist!", roleName));
        }
        // Keeps a user from removing their own last role that grants ALL: count is how many of the
        // user's roles have a non-empty ALL permission set. Example: with roles {admin, viewer}
        // where only admin grants ALL, count is 1, so dropping admin fails; if viewer also granted
        // ALL, count would be 2 and the drop would go ahead.
        if (session.getUser().roles().contains(roleName)) {
            Set<String> permissions = SecurityDao.getPermissionsForRole(roleName, PermissionActions.ALL.toString());
            long count = session.getUser().roles().stream().map(r -> SecurityDao.getPermissionsForRole(r, PermissionActions.ALL.toString())).filter(m -> !Util.isEmpty(m)).count();
            if (!Util.isEmpty(permissions) && count == 1) {
                throw new IllegalStateException("One can not drop the role that give it the permission to drop roles.");
            }
        }
        SecurityDao.instance.deleteRole(roleName, isCoordinator);
    }

    /**
     * The permission check runs on every node. On the coordinator it validates the LU, captures
     * the LUType and does the locked coordinator work, then returns cleanup that uses the captured
     * type. On a node it unloads the type and returns a no-op.
     */
    private PostProcess processDropLuType(FabricSession session, StatementParams<CommandDefinition.DROP> statementParams, boolean isCoordinator) {
        String luName = getLuName(statementParams);
        PermissionVerifier.verifyUserPermissions(session, PermissionActions.DROP_LUTYPE, luName, "*");
        if (isCoordinator) {
            validateLU(luName);
            // Loaded before distribution so that the post action still has the type's globals,
            // objects and flags after the nodes have dropped it.
            LUType luType = getTypeByName(getLuName(statementParams));
            coordinatorDropLuType(luName, session);
            return () -> {
                // Reference LUs release common-area resources only when DELETE_TOPICS_ON_DROP is
                // configured.
                if (luType.isRef() && Configurator.load(CommonAreaConfig.class).DELETE_TOPICS_ON_DROP) {
                    CommonTablesManagerFactory.getInstance().getManager().cleanResources(true);
                }
                Set<String> globalsKeys = luType.ludbGlobals.keySet();
                // Each key of the LU's ludbGlobals is deleted for the session's user before the LU
                // type record itself is removed.
                removeLuGlobalFromCassandra(session.authName(),globalsKeys,luName);
                LUTypeInfoDao.instance.deleteLutype(luName);
                // Reference and WS LU types have no schema of their own to drop here.
                if (!luType.isRef() && !luType.isWs()) {
                    Fabric.dropSchema(session, luType);
                }
                TableProperties.getInstance().removeLu(luName);
                if (IidFinderJobUtils.isFinderKeyspaceExists()) {
                    Util.rte((Util.WrapProcedure) ()-> dropFinderDeltaData(luType));
                }
                // CDC removal comes last, after the type is gone from the LU type table.
                cdcDrop(luType, session);
            };
        } else {
            localDropLuType(luName, session);
            return () -> {};
        }
    }

    private void streamSyncDrop(String luName) {
    }

    /**
     * Only proactive LU types with PARTITIONED delta storage have partition delta jobs to stop.
     */
    private void dropFinderDeltaData(LUType luType) {
        if (luType.getProactiveIndicator() && IifProperties.getInstance().getDeltaStorage() == IifProperties.DeltaType.PARTITIONED) {
            PartitionDeltaJobsStatus.stopPartitionDeltaJobs(luType.luName);
        }
    }

    /**
     * Fails only when the LU is unknown both to this node's loaded types and to the coordinator's
     * stored LU list, so a type present in either place can still be dropped.
     */
    private void validateLU(final String luName) {
        boolean existsLocally = existsLocally(luName);
        boolean existsCoordinator = LUTypeInfoDao.instance.listLuTypes().contains(luName);
        if (!existsLocally && !existsCoordinator) {
            throw new IllegalArgumentException(String.format("LU type %s doesn't exist.", luName));
        }
    }

    /**
     * Maps LuTypeNotFoundException to false, so a missing type is a normal answer rather than an
     * error.
     */
    private boolean existsLocally(final String luName) {
        try {
            return Fabric.getTypeByName(luName) != null;
        } catch (LuTypeNotFoundException e) {
            return false;
        }
    }

    /**
     * For each CDC type of the LU, sends one schema update that lists that type's CDC tables as
     * REMOVED, then commits once after all types are sent; when cdcTypes returns no types, nothing
     * is sent.
     */
    private void cdcDrop(LUType luType, FabricSession session) {
        Set<String> types = SchemaMetadata.instance().cdcTypes(luType);
        if (!Util.isEmpty(types)) {
            // No LU name: the type is dropped already, so the check that it is a CDC LU can't find it.
            CdcUpdater fcu = CdcUpdater.instance(session, null);
            types.forEach(type -> {
                CdcSchemaUpdate schemaUpdate = new CdcSchemaUpdate(luType.luName);
                luType.ludbObjects.values().stream()
                        .filter(table -> table.isCdc(type))
                        .map(table -> new CdcTableUpdate(table.ludbObjectName, CdcUpdateType.REMOVED))
                        .forEach(schemaUpdate::addTable);
                try {
                    fcu.send(CdcUpdater.builder().lu(luType.luName).cdcTypes(Collections.singleton(type)).message(schemaUpdate).build());
                } catch (Exception ex) {
                    // A failed send rolls the updater back and rethrows, so no commit happens and
                    // the remaining types are not sent.
                    Util.safeExecution((Util.WrapProcedure) fcu::rollback);
                    throw ex;
                }
            });
            fcu.commit();
        }
    }

    /**
     * Resolves the type through LUTypeFactoryImpl; the coordinator uses it to capture the type
     * before it is dropped.
     */
    public LUType getTypeByName(String luName) {
        return LUTypeFactoryImpl.getInstance().getTypeByName(luName);
    }

    /**
     * Superuser-only, and users can't drop their own account. Credentials are deleted on every
     * node, while the authentication service drops the user only on the coordinator.
     */
    private void processDropUser(FabricSession session, StatementParams<CommandDefinition.DROP> statementParams, boolean isCoordinator) {
        if (!session.authorize(PermissionActions.ALL.toString())) {
            throw new UnauthorizedException("Only superusers are allowed to perform DROP USER queries");
        }
        String username = statementParams.first().string(CommandDefinition.DROP.NAME);
        if (username.equals(session.authName())) {
            throw new UnauthorizedException("Users aren't allowed to DROP themselves");
        }
        SecurityDao.instance.deleteUserCredentials(username, isCoordinator);
        if (isCoordinator) {
            AuthenticationServices.instance().dropUser(username);
        }
    }

    /**
     * Superuser-only; only the coordinator checks that the token exists, and then every node
     * deletes it.
     */
    private void processDropToken(FabricSession session, StatementParams<CommandDefinition.DROP> statementParams, boolean isCoordinator) {
        String tokenName = statementParams.first().string(CommandDefinition.DROP.NAME);
        if (!session.authorize(PermissionActions.ALL.toString())) {
            throw new UnauthorizedException("Only superusers are allowed to perform DROP TOKEN queries");
        }
        if (isCoordinator && !SecurityDao.instance.checkIfTokenExists(tokenName)) {
            throw new IllegalArgumentException(String.format("Token %s doesn't exist!", tokenName));
        }
        SecurityDao.instance.deleteToken(tokenName, isCoordinator);
    }

    /**
     * Reference LUs first stop the common-table sync and replication jobs. Under the LU's write
     * lock, it drops the finder cache tables when the finder keyspace exists and the LU has table
     * properties, then cancels the LU's non-archived batch jobs. The lock is released in finally
     * even if a step throws.
     */
    void coordinatorDropLuType(String luName, FabricSession session) {
        if (Utils.isReference(luName)) {
            SyncCommonTableJobStarter.stopSyncCommonTablesJobs();
            ReplicateCommonTableJobStarter.stopReplicateCommonTableJob();
        }

        try {
            LutLocks.getWriteLockFor(luName).lock();
            if(IidFinderJobUtils.isFinderKeyspaceExists() && TableProperties.getInstance().getLuMap(luName) != null) {
                final LuDaoInterface luDao = LuDaoFactory.getLuDao(luName.toUpperCase());
                luDao.dropCacheTables();
            }
            // Only BATCH_JOB entries are taken here; the LU's other job types are stopped by
            // localDropLuType on each node.
            List<JobEntity> batchProcessJobs = JobsUtils.selectNotArchived().stream()
                    .filter(jobEntity -> jobEntity.getType().equals(JobEntity.JobType.BATCH_JOB))
                    .filter(jobEntity -> JobsUtils.filterByLuName(jobEntity,luName)).collect(Collectors.toList());
            cancelRunningBatchProcess(session, batchProcessJobs);
        } finally {
            LutLocks.getWriteLockFor(luName).unlock();
        }
    }

    /**
     * Unloads the type from the factory; when the factory returns null there is nothing to clean,
     * and only the security profiles are refreshed.
     */
    private void localDropLuType(String luName, FabricSession session) {
        LUType luType = LUTypeFactoryImpl.getInstance().drop(luName);

        if (luType != null) {
            MTableDeployUtil.cleanMtables(MTableDeployUtil.getLuMtables(luName));

            try {
                // A reference LU drops all common tables and, for each of its reference schemas,
                // applies an empty-table schema delta before removing the schema.
                if (luType.isRef()) {
                    CommonTablesManagerFactory.getInstance().getManager().dropAll();
                    for (String s : luType.refSchemas) {
                        Delta d = Fabric.setSchema(session, new Schema(s, new Table[0], true));
                        DeltaHandler.handle(d, session.connection(), s, true);
                        Fabric.removeSchema(s);
                        LUType.removeIidFinder(luType.luName);
                    }
                } else if (!Utils.isWS(luName)) {
                    List<JobEntity> jobsToStop = JobsUtils.selectNotArchived().stream()
                            .filter(jobEntity -> !jobEntity.getType().equals(JobEntity.JobType.BATCH_JOB))
                            .filter(jobEntity -> JobsUtils.filterByLuName(jobEntity, luName))
                            .collect(Collectors.toList());
                    JobsUtils.stopJobs(jobsToStop);
                    Fabric.removeSchema(luType.luName);
                    LUType.removeIidFinder(luType.luName);
                    if (luType.getProactiveIndicator() && IifProperties.getInstance().getDeltaStorage() == IifProperties.DeltaType.PARTITIONED) {
                        // "-1" selects the data of all partitions
                        Util.rte((Util.WrapProcedure) ()-> PartitionedDeltaService.getInstance().deleteLuData(luType.luName, "-1"));
                    }
                }

                // Properties are removed for every dropped type, including reference and WS types.
                TableProperties.getInstance().removeLu(luName);
                if (Utils.isFdbOne) {
                    StreamSyncTableProperties.getInstance().removeLu(luName);
                }
            } finally {
                // Runs even when a cleanup step above throws, so the LU's resources are released
                // in every case.
                LUType.cleanResources(luType.luName, null);
            }

            try {
                // The logical-unit-type stat is updated with the number of remaining types; stat
                // failures are logged at debug level and don't fail the drop.
                Stats.logicalUnitType.hit(LUTypeFactoryImpl.getInstance().getTypesName().size());
                removeLUStatsMetrics(luName );
            } catch (Exception e) {
                logger.debug("{}", e);
            }
        }
        // Refreshed whether or not the type was loaded on this node.
        SecurityProfilesHolder.instance().refresh();
    }

    /**
     * For each job, reads its 'bid' argument and issues a 'cancel batch' statement only when the
     * batch process exists and its status is active. Each job runs in its own Util.safeExecution
     * call; an unknown status name makes valueOf throw IllegalArgumentException inside that call.
     */
    private void cancelRunningBatchProcess(FabricSession session, List<JobEntity> batchProcesses){
        for (JobEntity job : batchProcesses){
            Util.safeExecution((Util.WrapProcedure) ()->{
                String bId = job.getArguments().get("bid");
                BatchProcessDetails batchDetails = new BatchProcessDetails(bId);
                if (batchDetails.isBatchProcessExists() && BatchProcessStatus.valueOf(batchDetails.getBatchProcessStatus()).isActive()) {
                    try(Statement stmt = session.createStatement()) {
                        stmt.execute(String.format("cancel batch '%s'",bId));
                    }
                }
            });
        }
    }

    private void removeLUStatsMetrics(String luName){
        for(Stats stats : statsList){
            stats.reset(luName);
        }
    }

    /**
     * Deletes one GLOBAL setting per key, scoped to the given user and LU; an empty key set
     * deletes nothing.
     */
    private void removeLuGlobalFromCassandra(String user, Set<String> globalsKeys, String luName){
        for (String key: globalsKeys) {
            GlobalSettingsDaoFactory.getDao().deleteSetting(user,GlobalSettingsDao.GlobalSettingName.GLOBAL, luName, key);
        }
    }

    /**
     * Empty because each DROP type checks its own permissions inside its handler.
     */
    @Override
    public Set<PermissionActions> requiredPermissions() {
        return Collections.emptySet();
    }
}
