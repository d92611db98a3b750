/*
 * Deploys a logical-unit (LU) type across the cluster in two phases. coordinate runs on the node
 * that received the statement: it normalizes the named parameters, checks the DEPLOY permission,
 * stages the jar, and calls coordinatorDeployLutype. Under a per-LU write lock, that method
 * validates the zip, builds and saves a new time-stamped version, and sends a DEPLOY statement
 * carrying that version to the nodes. Each node's executeLocal then loads that version and applies
 * its schemas, storage and common-area tables. Afterwards the coordinator runs the deploy flow,
 * jobs and partitioned-delta follow-up, or, on failure, restores the previous version or drops the
 * LU on the nodes.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.NodeDistributorParams;
import com.jaltenor.cdbms.NodesDistributor;
import com.jaltenor.cdbms.cluster.Affinity;
import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.cluster.FabricNodeUtils;
import com.jaltenor.cdbms.commonArea.RefSyncSessionState;
import com.jaltenor.cdbms.commonArea.jobs.CommonTableUtils;
import com.jaltenor.cdbms.commonArea.jobs.SyncCommonTableJobStarter;
import com.jaltenor.cdbms.config.TableProperties;
import com.jaltenor.cdbms.dao.LUTypeInfoDao;
import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.cdbms.finder.IidRangeAssignor;
import com.jaltenor.cdbms.finder.LuDaoFactory;
import com.jaltenor.cdbms.finder.PartitionDeltaJobsStatus;
import com.jaltenor.cdbms.finder.PartitionedDeltaConfig;
import com.jaltenor.cdbms.finder.api.IidFinderApi;
import com.jaltenor.cdbms.finder.jobs.IidFinderJobUtils;
import com.jaltenor.cdbms.finder.refactor.IidfFileUtils;
import com.jaltenor.cdbms.finder.refactor.IidfKafkaUtils;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobsUtils;
import com.jaltenor.cdbms.jobs.api.JobEntityWrapper;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiResult;
import com.jaltenor.cdbms.lut.FunctionDef;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LuTypeNotFoundException;
import com.jaltenor.cdbms.lut.LutLocks;
import com.jaltenor.cdbms.lut.TableObject;
import com.jaltenor.cdbms.lut.WebServiceManager;
import com.jaltenor.cdbms.lut.xml.LoadLutypeFromZip;
import com.jaltenor.cdbms.securityProfiles.SecurityProfilesHolder;
import com.jaltenor.cdbms.shared.GlobalSettingsDao;
import com.jaltenor.cdbms.shared.GlobalSettingsDaoFactory;
import com.jaltenor.cdbms.shared.IifProperties;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.cdbms.shared.SessionLevelGlobalsUtil;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.cdbms.shared.logging.NameProperties;
import com.jaltenor.cdbms.shared.session.FabricSessionService;
import com.jaltenor.cdbms.shared.trace.Operation;
import com.jaltenor.cdbms.shared.trace.Trace;
import com.jaltenor.cdbms.utils.LuTypeUtils;
import com.jaltenor.cdbms.utils.lutype.CdcChangesExtractor;
import com.jaltenor.cdbms.utils.lutype.LUTypeCompareResult;
import com.jaltenor.cdbms.ws.GraphitEndPointManager;
import com.jaltenor.cdbms.ws.MultiPartServlet;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.cdc.CdcDeploy;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.XMLUtil;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.common.stats.Stats;
import com.jaltenor.fabric.commonArea.CommonTablesAPI;
import com.jaltenor.fabric.commonArea.CommonTablesManagerFactory;
import com.jaltenor.fabric.commonArea.producer.pubsub.KafkaAdminProperties;
import com.jaltenor.fabric.fabricdb.FabricDBConnection;
import com.jaltenor.fabric.fabricdb.metadata.Delta;
import com.jaltenor.fabric.fabricdb.metadata.Schema;
import com.jaltenor.fabric.fabricdb.metadata.Table;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricBoot;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.command.core.FabricDistributedCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.common.DeltaHandler;
import com.jaltenor.fabric.session.common.FabricSessionException;
import com.jaltenor.fabric.session.security.PermissionVerifier;
import com.jaltenor.fabric.session.sql.SchemaMetadata;
import com.jaltenor.fabric.studio.deploy.StudioDeployUtilManager;
import com.jaltenor.internalDb.InternalDb;
import com.jaltenor.ioSessions.InternalDbIoSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.w3c.dom.Document;

import static com.jaltenor.cdbms.jobs.JobEntity.JobType.PARTITIONED_DELTA_JOB;
import static com.jaltenor.cdbms.shared.IifProperties.DeltaType.PARTITIONED;
import static java.util.stream.Collectors.toMap;

/**
 * The coordinator side (coordinate) builds and distributes the deployment, and the node side
 * (executeLocal) applies an already saved version. The two meet through DEPLOY_COMMAND, which
 * re-enters this command on every node.
 */
public class DeployCommand extends FabricDistributedCommand<CommandDefinition.DEPLOY> {

    private static final Log log = Log.a(DeployCommand.class);
    /**
     * Re-entry statement sent to the nodes: LU name, version, comma-separated WS methods and the
     * nosync flag. The JAR is left empty because executeLocal loads the type by VERSION, not from
     * a file. For example, LU CUST, version 42 and no methods give DEPLOY CUST WITH JAR '' VERSION
     * '42' WS_METHODS '' NOSYNC true.
     */
    private static final String DEPLOY_COMMAND = "DEPLOY %s WITH JAR '' VERSION '%s' WS_METHODS '%s' NOSYNC %s";

    /**
     * No permission is required up front; coordinate checks the DEPLOY permission itself, against
     * the specific LU name, once the parameters are parsed.
     */
    @Override
    public Set<PermissionActions> requiredPermissions() {
        return Collections.emptySet();
    }

    @Override
    protected FabricResult coordinate(FabricSession session, StatementParams<CommandDefinition.DEPLOY> statementParams) throws IOException {
        // Refuses to deploy from a node that reports itself out of the cluster while the cluster
        // has several nodes, so a detached node cannot publish a version on its own.
        if (FabricClusterAPI.getMe(Consistency.LOCAL_QUORUM).getStatus() == FabricClusterAPI.NodeStatus.OUT_OF_CLUSTER &&
                FabricNodeUtils.isMultiNodesCluster()) {
            throw new IllegalStateException("Trying to join to cluster with cassandra ip: localhost");
        }
        // Parameters arrive as name/value rows. Names are upper-cased so they match the DEPLOY
        // enum constant names. Collectors.toMap throws IllegalStateException if the same name
        // appears twice, for example two JAR rows.
        Map<String, Object> params = statementParams.params().stream()
                .collect(toMap(param -> param.string(CommandDefinition.DEPLOY.NAME).toUpperCase(),
                        param -> param.object(CommandDefinition.DEPLOY.VALUE)));
        // The LU name comes from the statement itself, not from a name/value row, so it is added
        // under its enum name to make it visible to the lookup below.
        params.put(CommandDefinition.DEPLOY.LU_NAME.toString(), statementParams.first().string(CommandDefinition.DEPLOY.LU_NAME));
        // Keeps only keys that match a DEPLOY constant. The unfiltered params map is still passed
        // on to coordinatorDeployLutype, where every entry, including unknown ones, can reach the
        // deploy flow as an argument.
        Map<CommandDefinition.DEPLOY, Object> fixedParams = Arrays.stream(CommandDefinition.DEPLOY.values())
                .filter(def -> params.containsKey(def.toString()))
                .collect(toMap(def -> def, def -> params.get(def.toString())));
        StatementParamsFrame<CommandDefinition.DEPLOY> map = new StatementParamsFrame<>(fixedParams);
        PermissionVerifier.verifyUserPermissions(session, PermissionActions.DEPLOY, map.string(CommandDefinition.DEPLOY.LU_NAME), "");
        // An absent NOSYNC counts as true. Only an explicit false asks for a sync after deploy
        // (see isRequireSyncAfterDeploy).
        boolean noSync = !map.contains(CommandDefinition.DEPLOY.NOSYNC) || map.bool(CommandDefinition.DEPLOY.NOSYNC);
        // A soft deploy still distributes the type but skips the deploy flow, the jobs refresh,
        // the CDC jobs refresh and the partitioned-delta job handling.
        boolean softDeploy = map.bool(CommandDefinition.DEPLOY.SOFT_DEPLOY);
        String pathToJarFile = getJarPath(map);
        String pathToZip = getZipPath(map);
        // Stays -1 unless a temp location is allocated below. The finally block cleans temp files
        // only when the id has changed.
        AtomicLong requestId = new AtomicLong(-1);
        // The jar is copied to a servlet temp file unless the request already came through the
        // servlet (scope flag) or is a studio debug deploy. The copy overwrites any existing file,
        // and pathToJarFile is redirected to it.
        if (!session.scope().bool("DEPLOY_FROM_SERVLET") && !StudioDeployUtilManager.instance.isStudioDebugDeploy(pathToJarFile)) {
            File file = MultiPartServlet.locationForTmpFile(requestId, "", "ludb.jar");
            Files.copy(Paths.get(pathToJarFile), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            pathToJarFile = file.getAbsolutePath();
        }

        String luName = map.string(CommandDefinition.DEPLOY.LU_NAME);
        String wsMethods = Util.def(map.string(CommandDefinition.DEPLOY.WS_METHODS), "");

        try {
            // Captured before deploying so that cdcDeploy can compare the previous definition with
            // the new one. It is null on a first deploy.
            LUType oldLu = lutypeOrNull(luName);
            LUType newLu = coordinatorDeployLutype(luName, session, pathToJarFile, pathToZip, noSync, softDeploy, wsMethods, statementParams.stringifyPreparedParams(), params);

            // CDC schema publishing applies only to regular LUs, not to the reference or
            // web-service types.
            if (!newLu.isRef && !newLu.isWs())
                cdcDeploy(oldLu, newLu, session);

        } catch (Exception e) {
            // Every failure, including validation errors, is rethrown as FabricSessionException
            // with the LU name prefixed. The studio deploy times are updated first.
            String message = "Deploy " + luName + " Failed: " + e.getMessage();
            StudioDeployUtilManager.instance.updateTimesAfterDeployFail(luName);
            throw new FabricSessionException(message, e);
        } finally {
            // Runs on success and on failure, so the staged jar never outlives the request once an
            // id was assigned.
            if (requestId.get() != -1) {
                MultiPartServlet.cleanTempFiles(requestId.get());
            }
        }

        return FabricResult.ONE_ROW_AFFECTED;
    }

    /**
     * Returns the currently deployed type, or null when the name is not deployed.
     */
    private LUType prevLu(String luName) {
        LUType prevLu;
        try {
            prevLu = Fabric.getTypeByName(luName);
        } catch (LuTypeNotFoundException e) {
            prevLu = null;
        }
        return prevLu;
    }

    /**
     * Backs up each schema of the reference type on its own connection. A failure is logged per
     * schema, so one failed backup does not stop the others. Called only on a first reference
     * deploy.
     */
    private void backupCommon() {
        Fabric.tryGetRefType().get().refSchemas.forEach(s -> {
            try (FabricDBConnection connection = Fabric.getFabricDbConnection()) {
                connection.backup((s));
            } catch (Exception e) {
                log.warn("Failed to backup common schema " + s, e);
            }
        });
    }


    /**
     * On a first deploy, the full CDC schema is sent. Otherwise the old and new types are
     * compared: nothing is sent when no CDC-relevant change exists; otherwise the changes are
     * sent, and a republish job starts if any existing tables need republishing.
     */
    private void cdcDeploy(LUType prevLu, LUType deployedLu, FabricSession session) throws SQLException {
        if (prevLu == null) {
            CdcDeploy.sendNewCdcSchema(deployedLu, session, SchemaMetadata.instance().cdcTypes(deployedLu.luName), false);
        } else {
            LUTypeCompareResult comparison = LuTypeUtils.compare(prevLu, deployedLu);
            CdcChangesExtractor cdcChanges = new CdcChangesExtractor(comparison);
            if (!cdcChanges.isChanged()) return;
            CdcDeploy.sendCdcSchemaChanges(session, cdcChanges, deployedLu);
            List<String> tablesToRepublish = CdcDeploy.tablesToRepublish(cdcChanges, prevLu);
            if (!Util.isEmpty(tablesToRepublish)) {
                CdcDeploy.startCdcRepublishJob(session, deployedLu, tablesToRepublish);
            }
        }
    }

    @Override
    protected FabricResult executeLocal(FabricSession session, StatementParams<CommandDefinition.DEPLOY> statementParams) {
        // Node-side entry, reached through DEPLOY_COMMAND. The same upper-cased name/value
        // normalization as coordinate applies, but only VERSION and WS_METHODS are read here.
        Map<String, Object> mapParams = statementParams.params().stream()
                .collect(toMap(param -> param.string(CommandDefinition.DEPLOY.NAME).toUpperCase(),
                        param -> param.object(CommandDefinition.DEPLOY.VALUE)));
        String luName = statementParams.first().string(CommandDefinition.DEPLOY.LU_NAME);
        // VERSION is the coordinator's time-based version. It is converted through
        // ParamConvertor.toInteger and widened to long.
        long version = ParamConvertor.toInteger(mapParams.get(CommandDefinition.DEPLOY.VERSION.toString()));
        String wsMethods = ParamConvertor.toString(mapParams.get(CommandDefinition.DEPLOY.WS_METHODS.toString()));

        try {
            localDeployLuType(luName, version, session, wsMethods);
        } catch (Exception e) {
            String message = "Deploy " + luName + " Failed: " + e.getMessage();
            throw new FabricSessionException(message, e);
        }

        return FabricResult.ONE_ROW_AFFECTED;
    }

    /**
     * ZIP_FILE is mandatory. The path is resolved through getFilePath, which also accepts the
     * literal "local" used by studio debug deploys.
     */
    private String getZipPath(StatementParamsFrame<CommandDefinition.DEPLOY> map) {
        String pathToZip;
        String zipFile = map.string(CommandDefinition.DEPLOY.ZIP_FILE);
        if (Util.isEmpty(zipFile)) {
            throw new IllegalArgumentException("Please provide path to zip file");
        }
        pathToZip = getFilePath(zipFile);

        return getFilePath(pathToZip);
    }

    /**
     * JAR is mandatory and is resolved the same way as the zip path.
     */
    private String getJarPath(StatementParamsFrame<CommandDefinition.DEPLOY> map) {
        String pathToJar;
        String jarFile = map.string(CommandDefinition.DEPLOY.JAR);
        if (Util.isEmpty(jarFile)) {
            throw new IllegalArgumentException("Please provide path to jar file");
        }
        pathToJar = getFilePath(jarFile);
        return getFilePath(pathToJar);
    }

    /**
     * Expands the name with Util.dynamicString and accepts it only if the file exists or the
     * result is exactly "local". Anything else is rejected with IllegalArgumentException.
     */
    private String getFilePath(String fileName) {
        Path path = Paths.get(Util.dynamicString(fileName));

        if (path.toFile().exists() || path.toString().equals("local")) {
            return path.toString();
        } else {
            throw new IllegalArgumentException(String.format("Deploy - ZIP file %s does not exist%n Deploy - ZIP file %s does not exist",fileName,path.toString()));
        }
    }

    /**
     * Wraps the real local deploy in a trace. The trace is closed with the exception on failure,
     * and the exception is rethrown unchanged.
     */
    private void localDeployLuType(String luName, long version, FabricSession session, String wsMethods) throws SQLException {
        Trace trace = Operation.deploy.trace(luName).start();
        try {
            log.info("START of local deploy for LU Type {}", luName);
            localDeployLuType(luName, version, trace, session, wsMethods);
            log.info("END of local deploy for LU Type {}", luName);
            trace.done();
        } catch (Exception e) {
            trace.done(e);
            throw e;
        }
    }

    /**
     * Handles reference schemas present in the old reference type but missing from the new one.
     * Each is first replaced by an empty schema (no tables), its system tables are cleaned, it is
     * removed from Fabric, and its table names are collected. For example, old {a,b} and new {b}
     * drop schema a and every table of a in one dropTables call. Nothing happens on a first
     * reference deploy.
     */
    private void dropCommonSchemas(FabricSession session, Optional<LUType> oldRefLu, LUType newRefLu) {
        if (oldRefLu.isPresent()) {
            List<String> tablesToRemove = new ArrayList<>();
            for (String s : oldRefLu.get().refSchemas) {
                if (!newRefLu.refSchemas.contains(s)) {
                    Fabric.setSchema(session, new Schema(s, new Table[0], true));
                    DeltaHandler.cleanSystemTablesForCommon(session.connection(), s);
                    Fabric.removeSchema(s);
                    oldRefLu.get().ludbObjects.values().forEach(t -> {
                        if (t.schemaName.equalsIgnoreCase(s)) {
                            tablesToRemove.add(TableSchema.concat(s, t.ludbObjectName));
                        }
                    });
                }
            }
            CommonTablesAPI.dropTables(tablesToRemove);
        }
    }

    /**
     * Applies one saved version on this node: load the type, apply each schema, handle the common
     * area for the reference type, and initialize empty schemas for regular LUs.
     */
    private void localDeployLuType(String luName, long version, Trace trace, FabricSession session, String wsMethods) throws SQLException {

        Stats.Duration deployDuration = Stats.start(luName);
        // Read before the new type is created, because dropCommonSchemas needs the previous
        // reference schemas to find the removed ones.
        Optional<LUType> prevLu = Fabric.tryGetTypeByName(luName);
        // The comma list is split without trimming: "a,b" gives {a,b}, and "a, b" would keep the
        // leading space in " b". An empty string gives an empty set.
        Set<String> wsMethodsSet = Util.isEmpty(wsMethods) ? Collections.emptySet() : new HashSet<>(Arrays.asList(wsMethods.split(",")));
        // The type is loaded from the stored version, so every node builds it from the data the
        // coordinator saved.
        LUType luType = LUTypeFactoryImpl.getInstance().createLUtype(luName, version, wsMethodsSet);
        trace.print("LUType fetched");
        if (luType == null) {
            throw new IllegalArgumentException("Failed to load LUtype " + luName);
        }

        // Only logged: a missing finder table for a proactive LU does not block the deploy.
        if (luType.isMissingTableFromStaging() && !luType.getIsLocalDeployLu())
            log.warn("LuType {} has a proactive indicator but no MdbFinder.xml was generated for it yet.", luType.luName);

        try {
            // For the reference LU, this pauses the common tables manager while schemas change.
            // localPostProcess resumes it from the finally block, even on failure.
            localPreProcess(luName);
            for (Schema s : luType.schemas()) {
                // setSchema returns the delta between the current and new schema. For the
                // reference LU that delta is applied at once on a Fabric DB connection and its
                // populations are normalized. Regular LUs only get their storage set, and
                // web-service types get neither.
                Delta delta = Fabric.setSchema(session, s, luType.cacheLocationType);
                if (luType.isRef()) {
                    try (FabricDBConnection c = Fabric.getFabricDbConnection()) {
                        DeltaHandler.handle(delta, c, s.name, true);
                        DeltaHandler.normalizePopulations(c, luType, s.name);
                    }
                } else if (!Utils.isWS(luName)) {
                    Fabric.setStorage(s.name, luType.storage);
                }
            }

            // Order matters: schemas removed from the reference type are dropped before the
            // remaining common tables are deployed.
            if (luType.isRef()) {
                dropCommonSchemas(session, prevLu, luType);
                processCommonArea(luType);
            }

            // Only regular LUs get an empty schema initialized, passing the reference type when
            // one is loaded or null otherwise.
            if (!Utils.isReference(luName) && !Utils.isWS(luName)) {
                FabricBoot.initEmptySchema(luType, LUTypeFactoryImpl.getInstance().getRefType().orElse(null));
            }

        } finally {
            // Runs even on failure, so the common tables manager resumes and the deploy duration
            // is always recorded.
            localPostProcess(luName);
            deployDuration.done(Stats.solutionDeploy);
        }
        // The LU-type count statistic is best effort; any failure is logged at debug level only.
        try {
            Stats.logicalUnitType.hit(LUTypeFactoryImpl.getInstance().getTypesName().size());
        } catch (Exception e) {
            log.debug("{}", e);
        }
    }

    /**
     * Pauses the common tables manager for the reference LU only.
     */
    private void localPreProcess(String luName) {
        if (Utils.isReference(luName)) {
            CommonTablesManagerFactory.getInstance().getManager().pause();
        }
    }

    /**
     * Security profiles are captured by lower-cased name before and after the refresh. Any profile
     * that disappeared is removed from the roles. The last-deployed LU is recorded for
     * non-reference types only.
     */
    private void localPostProcess(String luName) {
        if (Utils.isReference(luName)) {
            CommonTablesManagerFactory.getInstance().getManager().resume();
        }
        Set<String> oldSP = SecurityProfilesHolder.instance().getSecurityProfiles().stream().map(sp -> sp.getName().toLowerCase()).collect(Collectors.toSet());
        SecurityProfilesHolder.instance().refresh();
        Set<String> newSP = SecurityProfilesHolder.instance().getSecurityProfiles().stream().map(sp -> sp.getName().toLowerCase()).collect(Collectors.toSet());
        deleteUneededSecurityProfiles(oldSP, newSP);
        if (!Utils.isReference(luName)) {
            LUType.setLastDeployLu(luName);
        }
    }

    /**
     * For each profile in the old set but not in the new one, detaches it from every role, one
     * role at a time. For example, old {x,y}, new {y} and roles r1,r2 make two calls, each
     * removing x.
     */
    private void deleteUneededSecurityProfiles(Set<String> oldSP, Set<String> newSP) {
        List<String> roles = SecurityDao.instance.getRoles();
        for (String sp : oldSP) {
            if (!newSP.contains(sp)) {
                for (String role : roles) {
                    Set<String> s = new HashSet<String>();
                    s.add(sp);
                    SecurityDao.instance.removeSecurityProfileFromRole(role, s, true);
                }
            }
        }
    }

    /**
     * Deploys each reference object as a common table into its schema, looked up by name. The cast
     * means each reference object must be a TableObject. A schema name with no match passes null
     * to CommonTablesAPI.deploy.
     */
    private void processCommonArea(LUType luType) {
        log.info("Start deploy processCommonArea");
        Map<String, Schema> schemas = luType.schemas().stream().collect(toMap(s -> s.name(), s -> s));
        for (String table : luType.ludbObjects.keySet()) {
            TableObject to = (TableObject) luType.ludbObjects.get(table);
            boolean postIndexCreate = to.getPostIndexCreate();
            CommonTablesAPI.deploy(schemas.get(to.schemaName), table, postIndexCreate);
        }
    }

    // The distributed part is embedded inside
    private synchronized LUType coordinatorDeployLutype(String luName, FabricSession session
            , String jarPath, String zipPath, boolean isNoSync, boolean softDeploy, String wsMethods, List<String> bindParams, Map<String, Object> args)  throws Exception {

        // Tracks whether the new version was persisted; rollback deletes the version and restores
        // the nodes only after this flag becomes true.
        boolean newTypeSaved = false;
        LUType oldLu = null;
        boolean isRef = Utils.isReference(luName);
        boolean isWs = Utils.isWS(luName);
        // The version is the current time, so each deploy gets a fresh version. The nodes receive
        // it verbatim through DEPLOY_COMMAND.
        long lutVersion = Time.now();
        // The per-LU write lock is taken before the try and released in the outer finally.
        // Together with the synchronized method, this keeps one coordinator deploy at a time on
        // this instance.
        LutLocks.getWriteLockFor(luName).lock();
        try {
            // Validation runs before any state changes. A failure here skips the rollback block
            // entirely and only releases the lock.
            preDeployValidations(zipPath, luName, lutVersion, wsMethods);
            // For the reference LU, this stops the sync-common-tables jobs. The finally block
            // below restarts them whether the deploy succeeds or fails.
            coordinatorPreProcess(luName);
            try {
                try {
                    LUType luDeployedType;
                    // Saves the current finder files. Rollback reverts them, and the finally block
                    // deletes the saved copies.
                    IidfFileUtils.saveOldFiles(luName);
                    // A null result means this LU has never been deployed. This drives the
                    // first-deploy flags for validation, the deploy flow and the jobs refresh.
                    LUTypeInfoDao.LutypeVersion lastLutVersion = LUTypeInfoDao.instance.getLastLutVersion(luName);
                    InputStream zipData;
                    InputStream jarData;

                    // In a studio debug deploy no archives are read: the stored streams hold the
                    // marker "local" and the current bin folder path, and the type is built from
                    // the debug jar bytes.
                    if (StudioDeployUtilManager.instance.isStudioDebugDeploy(jarPath)) {
                        StudioDeployUtilManager.instance.createDebugDeployFolder(luName);
                        zipData  = new ByteArrayInputStream("local".getBytes());
                        String binFolder = StudioDeployUtilManager.instance.currentDeployBinFolder(luName);
                        jarData = new ByteArrayInputStream(binFolder.getBytes());
                        luDeployedType = LUType.create(StudioDeployUtilManager.instance.debugDeployJarBytes(luName, binFolder), StudioDeployUtilManager.instance.originalXmlLocation(), luName, lutVersion);
                    } else {
                        // In a normal deploy, both archives are read fully into memory for
                        // storage, and the type is built from the paths.
                        jarData = new ByteArrayInputStream(Files.readAllBytes(Paths.get(jarPath)));
                        zipData = new ByteArrayInputStream(Files.readAllBytes(Paths.get(zipPath)));
                        luDeployedType = LUType.create(jarPath, zipPath, luName, lutVersion);
                    }

                    StudioDeployUtilManager.instance.setCoordinatedLutype(luName, luDeployedType);

                    // A storage schema is created only for regular LUs, and only when not running
                    // in the FDB-one mode.
                    if (!isRef && !isWs && !Fabric.isFdbOne()) {
                        LUTypeInfoDao.instance.createSchema(luDeployedType, "");
                    }

                    Collection<String> luNames = LUTypeInfoDao.instance.listLuTypes();
                    // Rejects name clashes between reference schemas and LU names before anything
                    // is persisted.
                    validateDeployData(luDeployedType, luNames, lastLutVersion == null);

                    if (isWs && !Util.isEmpty(wsMethods)) {
                        validateWsAvailableMethods(wsMethods, luDeployedType);
                    }
                    // Assigned before the version is saved, so a rollback after saving knows
                    // whether to redeploy the old version or drop the LU.
                    oldLu = lutypeOrNull(luName);
                    // Effectively final copy, needed by the cleanup lambda below.
                    LUType old = oldLu;
                    boolean schemaChanged = Utils.checkSchemaChanged(luDeployedType, old);
                    // Persists the archives and metadata under the new version. The stored sync
                    // flag is the inverse of NOSYNC. Once this succeeds, newTypeSaved turns on the
                    // full rollback.
                    LUTypeInfoDao.instance.saveLuTypeVersion(luName, lutVersion, lastLutVersion, jarData, zipData, isRequireSyncAfterDeploy(isNoSync), schemaChanged, wsMethods);
                    newTypeSaved = true;

                    // Prepares common-area resources for every reference object.
                    // coordinatorPostProcess cleans them up after the nodes have deployed.
                    if (isRef) {//setup common area schema
                        CommonTablesManagerFactory.getInstance().getManager().prepareResources(luDeployedType.ludbObjects.keySet());
                    }
                    // Parser setup is best effort: a failure is logged and does not abort the
                    // deploy.
                    if (isParserExists(luDeployedType)) {
                        try {
                            LUTypeInfoDao.instance.prepareParserMap(luDeployedType.ludbParserMap);
                            Util.rte((Util.WrapProcedure) () -> {
                                try (InternalDbIoSession io = InternalDb.instance.getInternalDbIoSession()) {
                                    io.forceApplyChanges();
                                }
                            });
                        } catch (Exception ex) {
                            log.warn("Failed to initialize parsers", ex);
                        }
                    }
                    log.info("START of coordinator deploy for LU Type {} {}", luName, softDeploy ? " - SOFT" : "");
                    // Builds the node statement from the saved version, so every node loads
                    // exactly what was stored above.
                    String q = String.format(DEPLOY_COMMAND, luName, lutVersion, wsMethods, isNoSync);
                    // Runs the statement on the nodes. The distributor is closed by
                    // try-with-resources, and any exception falls through to the rollback below.
                    try (NodesDistributor distributor = new NodesDistributor(session, new NodeDistributorParams(true, true, Fabric.isFdbOne()))) {
                        distributor.execute(q);
                    }
                    log.info("END of coordinator deploy for LU Type {}", luName);
                    // Removes stored global settings for this LU that the new type no longer
                    // defines.
                    cleanGlobalTable(session.authName(), luDeployedType.ludbGlobals, luDeployedType.luName);

                    // One time-based id shared by the deploy flow and the jobs refresh, so both
                    // belong to the same deployment.
                    String deployFlowID = String.valueOf(Time.now());
                    if (!softDeploy) {

                        // The deploy flow runs only if the type contains a deploy.flow file. The
                        // id is added to the shared args map, which runDeployFlow passes to the
                        // flow.
                        if (luDeployedType.containsBroadwayFile("deploy.flow")) {
                            args.put("deploy_flow_id", deployFlowID);
                            runDeployFlow(session, luName, lastLutVersion, args);
                        }
                        JobsUtils.refreshJobs(luName, luDeployedType, lastLutVersion != null, deployFlowID);
                        DeployCdcJobs.refresh(luDeployedType);
                        startIidFinderJobs(luName, luDeployedType.iidProp);
                    }

                    // Cleanup
                    Util.safeExecution((Util.WrapProcedure) () ->

                            coordinatorPostProcess(luName, lutVersion, session, old == null)

                    );

                    // Drops the cached LU DAO so that later lookups pick up the new definition.
                    LuDaoFactory.dropLuDao(luDeployedType.luName);

                    // Finder table initialization is best effort. Even a Throwable is only logged,
                    // because the version is already deployed.
                    if (!Utils.isFdbOne && luDeployedType.iidProp.enabled) {
                        try {
                            IidFinderApi.initTables(luDeployedType.luName);
                        } catch (Throwable t) {
                            log.error("Failed to initialize iidf tables for " + luDeployedType.luName, t);
                        }
                    }

                    return luDeployedType;
                } catch (Exception e) {
                    // Undoes whatever was done so far and rethrows. With newTypeSaved false, only
                    // the finder files are reverted.
                    coordinatorRollbackProcess(session, luName, lutVersion, newTypeSaved, oldLu);
                    throw e;
                }
            } finally {
                // For the reference LU, restarts the sync jobs stopped in coordinatorPreProcess. A
                // sync-required deploy passes a state that stamps every common table with the
                // current time; a NOSYNC deploy passes null.
                if (Utils.isReference(luName)) {

                    RefSyncSessionState sessionRefState = isRequireSyncAfterDeploy(isNoSync) ? getFullRefSyncSessionState() : null;
                    SyncCommonTableJobStarter.restartSyncCommonTablesJobs(sessionRefState);
                }
                if (StudioDeployUtilManager.instance.isStudioDebugDeploy(jarPath)) {
                    StudioDeployUtilManager.instance.deleteOldBinFolder(luName);
                }
                // Removes the saved finder files in every outcome. On failure they were already
                // reverted by the rollback.
                IidfFileUtils.deleteOldFiles(luName);
            }
        } finally {
            // Always releases the lock taken at the start, including after validation failures.
            LutLocks.getWriteLockFor(luName).unlock();
        }
    }

    /**
     * Returns the deployed type from the factory, or null when none exists.
     */
    private static LUType lutypeOrNull(String luName) {
        try {
            return LUTypeFactoryImpl.getInstance().getTypeByName(luName);
        } catch (LuTypeNotFoundException ignore) {
            return null;
        }
    }

    /**
     * WS_METHODS is allowed only for web-service types. The project name is read from the first
     * Name element of the project file, or "" when that element is absent. A first deploy adopts
     * that name for the cluster. Later deploys must match it, ignoring case: current "Billing"
     * against a zip without Name gives "" and is rejected.
     */
    public static void preDeployValidations(String fullPathToZipFile, String lutName, long version, String wsMethods) throws Exception {
        if (!Utils.isWS(lutName) && !Util.isEmpty(wsMethods)) {
            throw new IllegalArgumentException("WS_METHODS is only applicable to web service deployment");
        }
        // "local" stands for a studio debug deploy, whose project comes from the original XML
        // location instead of a zip.
        if (fullPathToZipFile.equalsIgnoreCase("local")) {
            fullPathToZipFile = StudioDeployUtilManager.instance.originalXmlLocation();
        }
        try (LoadLutypeFromZip loader = new LoadLutypeFromZip(new File(fullPathToZipFile), lutName, version)) {
            File k2proj = loader.getProjectFile();
            Document k2projDoc = XMLUtil.documentBuilder().parse(k2proj);
            String deployedProjectName = k2projDoc.getElementsByTagName("Name").item(0) != null ? k2projDoc.getElementsByTagName("Name").item(0).getTextContent() : "";
            String currentProjectName = Fabric.getProjectName();
            if (Util.isEmpty(currentProjectName)) {
                Fabric.setProjectName(deployedProjectName);
                log.info("New project deployed, project name: " + deployedProjectName);
            } else if (!deployedProjectName.equalsIgnoreCase(currentProjectName)) {
                throw new IllegalArgumentException("This " + NameProperties.getProductName() +
                        " cluster is already in use by project '" + currentProjectName + "' and can't be loaded with LU from project '" + deployedProjectName + "'");
            }
        }
    }

    /**
     * Runs the LU's deploy flow in a new internal session that carries over the caller's
     * serialized scope. Each deploy argument becomes a lower-cased named parameter after the three
     * fixed ones.
     */
    private void runDeployFlow(Session session, String luName, LUTypeInfoDao.LutypeVersion lastLutVersion, Map<String, Object> args) throws SQLException {
        String serialize = session.serialize(Session.SerializeProperties.SCOPE);
        try (Session updatedSession =
                     FabricSessionService.connectInternal(luName + ".deploy.flow")) {
            updatedSession.updateSession(serialize, true);
            String params = "";
            // Studio mode is detected only by a non-empty projectDir system property.
            boolean isStudio = !Util.isEmpty(System.getProperty("projectDir"));
            boolean isFirstDeploy = lastLutVersion == null;
            Object[] broadwayParams = new Object[]{luName, isFirstDeploy, isStudio};
            if (!Util.isEmpty(args)) {
                // NOSYNC may arrive as text or as a boolean. Both are normalized to Boolean
                // through toString and parseBoolean before binding.
                if (args.containsKey(CommandDefinition.DEPLOY.NOSYNC.name())) {
                    String nosync = args.remove(CommandDefinition.DEPLOY.NOSYNC.name()).toString();
                    args.put(CommandDefinition.DEPLOY.NOSYNC.name(), Boolean.parseBoolean(nosync));
                }
                // Parameter names and values are taken from the same unchanged map, so keySet and
                // values iterate in the same order. For args {NOSYNC, DEPLOY_FLOW_ID}, this gives
                // ", nosync = ?, deploy_flow_id = ?" with the values bound in that order.
                params = "," + args.keySet().stream()
                        .map(key -> key.toLowerCase() + " = ?").collect(Collectors.joining(", "));
                // Concatenates the three fixed values (LU name, first-deploy flag, studio flag)
                // with the argument values, matching the placeholder order of the query.
                broadwayParams = Stream.of(broadwayParams, args.values().toArray())
                        .flatMap(Stream::of)
                        .toArray();
            }
            String query = String.format("Broadway ?.\"deploy\" is_first_deploy = ?, is_studio= ? %s", params);
            try (PreparedStatement preparedStatement = updatedSession.prepareStatement(query)) {
                JdbcUtil.execute(preparedStatement, broadwayParams);
            }
        }

    }

    /**
     * Each comma-separated name must be either a function of type WEBSERVICE or a graphit file
     * named name.graphit. For example, getCust passes if either a getCust web-service function or
     * getCust.graphit exists.
     */
    private void validateWsAvailableMethods(String wsMethods, LUType lut) {
        for (String wsm : wsMethods.split(",")) {
            FunctionDef f = lut.getLudbFunctions().get(wsm);
            if (f == null || f.getFunctionTypeValue() != FunctionDef.FunctionTypes.WEBSERVICE) {
                if (Arrays.stream(lut.getGraphitFileNames()).noneMatch(name -> name.equals(wsm + ".graphit"))) {
                    throw new IllegalArgumentException(String.format("web service method %s referenced in WS_METHODS was not found in the LUType", wsm));
                }
            }
        }
    }


    /**
     * For the reference LU, checks that the common tables manager is initialized and stops the
     * sync jobs before anything changes.
     */
    private void coordinatorPreProcess(String luName) {
        if (Utils.isReference(luName)) {
            CommonTablesManagerFactory.getInstance().getManager().validateInitialization();
            SyncCommonTableJobStarter.stopSyncCommonTablesJobs();
        }
    }

    /**
     * Deletes every stored version not in use. A regular LU keeps only the version just deployed:
     * stored {10,20,30} while deploying 30 deletes 10 and 20. A web-service LU keeps the versions
     * reported in use by the web-service and graphit managers. Globals are then redeployed and the
     * effective global setting is reset.
     */
    private void coordinatorPostProcess(String luName, long version, FabricSession session, boolean isFirstDeploy) throws SQLException {
        if (Utils.isReference(luName)) {
            CommonTablesManagerFactory.getInstance().getManager().cleanResources(false);
        }

        Set<Long> lutVersions = LUTypeInfoDao.instance.listLutVersions(luName).stream().map(Long::parseLong).collect(Collectors.toSet());
        Set<Long> inUse = new HashSet<>();
        if (Utils.isWS(luName)) {
            inUse.addAll(WebServiceManager.luTypeVersionsInUse());
            inUse.addAll(GraphitEndPointManager.instance().luTypeVersionsInUse());
        } else {
            inUse.add(version);
        }
        lutVersions.removeAll(inUse);
        lutVersions.forEach(ver -> LUTypeInfoDao.instance.deleteLutype(luName, ver));

        LUType.deployGlobalsOnGlobalEnv(session.environment(), Collections.singletonList(LUType.getTypeByName(luName)));

        GlobalSettingsDaoFactory.getDao().updateSetting(session.getUser().name(), GlobalSettingsDao.GlobalSettingName.EFFECTIVE_GLOBAL, GlobalSettingsDao.GlobalSettingName.EFFECTIVE_GLOBAL.toString()
                , GlobalSettingsDao.GlobalSettingName.EFFECTIVE_GLOBAL.toString(), SessionLevelGlobalsUtil.emptySessionGlobalStatus());

        // The common schemas are backed up only on the first reference deploy, and not in FDB-one
        // mode.
        if (isFirstDeploy && Utils.isReference(luName) && !Fabric.isFdbOne()) {
            //perform backup common schema
            backupCommon();
        }
    }

    /**
     * Full rollback only after the version was saved: delete it, drop the table properties and
     * restore the nodes. The finder files are reverted in both cases.
     */
    private void coordinatorRollbackProcess(FabricSession session, String luName, long newLutVersion, boolean newTypeSaved, LUType oldLu) {
        if (newTypeSaved) {
            LUTypeInfoDao.instance.deleteLutype(luName, newLutVersion);
            TableProperties.getInstance().removeLu(luName);
            rollbackLocal(luName, session, oldLu);
        }
        IidfFileUtils.revertOldFiles(luName);
    }

    /**
     * Rolling back the operation on all the distributed nodes
     */
    private void rollbackLocal(String luName, FabricSession session, LUType oldLu) {
        // With a previous type, the nodes redeploy its stored version and methods with nosync
        // true. Without one, the nodes drop the LU. Either way, the rollback runs inside
        // safeExecution.
        Util.safeExecution((Util.WrapProcedure) () -> {
            if (oldLu != null) {
                LUTypeInfoDao.LutypeInfoData oldLuProp = LUTypeInfoDao.instance.createLutypeObject(luName, 0);
                String q = String.format(DEPLOY_COMMAND, luName, oldLuProp.version, oldLuProp.methods().stream().collect(Collectors.joining(",")), true);
                try (NodesDistributor distributor = new NodesDistributor(session, new NodeDistributorParams(false, false, Fabric.isFdbOne()))) {
                    distributor.execute(q);
                }
            } else {
                String q = String.format("DROP LUTYPE '%s'", luName);
                try (NodesDistributor distributor = new NodesDistributor(session, new NodeDistributorParams(false, false, Fabric.isFdbOne()))) {
                    distributor.execute(q);
                }
            }
        });
    }

    /**
     * Builds a sync state that marks every common table with one shared current time, used to
     * restart the sync jobs after a sync-required reference deploy.
     */
    private RefSyncSessionState getFullRefSyncSessionState() {
        List<CommonTableUtils.CommonTableData> allTables = CommonTableUtils.getCommonTables(null, Collections.singletonList("all"));
        RefSyncSessionState r = new RefSyncSessionState();
        long now = Time.now();
        allTables.forEach(t -> r.addTableSyncTime(t.tableName, now));
        return r;
    }

    /**
     * Only schema-name validation is applied; isFirstDeploy is not used here.
     */
    private void validateDeployData(LUType luDeployedType, Collection<String> luNames, boolean isFirstDeploy) throws Exception {
        validateSchemaName(luDeployedType, luNames);

    }

    /**
     * Name checks ignore case. A reference schema may not share a name with any stored LU, and a
     * regular LU may not be named like a reference schema. For example, reference schema "cust"
     * collides with LU "CUST".
     */
    private void validateSchemaName(LUType luDeployedType, Collection<String> luNames) {
        if (luDeployedType.isRef()) {
            for (String s : luDeployedType.refSchemas) {
                for (String lu : luNames) {
                    if (s.equalsIgnoreCase(lu))
                        throw new IllegalArgumentException(String.format("There is already an lu with name '%s'", s));
                }
            }
        } else {
            Optional<LUType> refLu =
                    Fabric.tryGetRefType();
            if (refLu.isPresent()) {
                for (String s : refLu.get().refSchemas) {
                    if (s.equalsIgnoreCase(luDeployedType.luName))
                        throw new IllegalArgumentException(String.format("There is already a schema in the reference lu with name '%s'", s));
                }
            }
        }
    }

    /**
     * Sync is required exactly when NOSYNC is false.
     */
    private boolean isRequireSyncAfterDeploy(boolean isNoSync) {
        return !isNoSync ? true : false;
    }

    /**
     * True when the type defines at least one parser.
     */
    private boolean isParserExists(LUType luDeployedType) {
        return luDeployedType.ludbParserMap.size() > 0;
    }

    /**
     * Deletes each stored global of this LU whose key is missing from the new type's globals,
     * recording the deploying user.
     */
    private void cleanGlobalTable(String user, Map<String, String> ludbGlobals, String luName) {
        Map<String, String> globalDbMap = GlobalSettingsDaoFactory.getDao().getSettings(GlobalSettingsDao.GlobalSettingName.GLOBAL, luName);
        for (String key : globalDbMap.keySet()) {
            if (!ludbGlobals.containsKey(key)) {
                GlobalSettingsDaoFactory.getDao().deleteSetting(user, GlobalSettingsDao.GlobalSettingName.GLOBAL, luName, key);
            }
        }
    }

    /**
     * Skipped when the finder keyspace is missing or the LU has no table properties. When the
     * delta settings changed, this LU's partitioned-delta jobs are stopped. They are restarted
     * only for partitioned storage and not for k2_ref, after waiting for the stop to finish.
     */
    private void startIidFinderJobs(String luName, LUType.LuIidFinderProp iidProps) throws ExecutionException, InterruptedException {
        if (!IidFinderJobUtils.isFinderKeyspaceExists() || TableProperties.getInstance().getLuMap(luName) == null) {
            return;
        }
        if (changeInDelta(luName, iidProps)) {
            JobsApiResult result = PartitionDeltaJobsStatus.stopPartitionDeltaJobs(luName);
            if (IifProperties.getInstance().getDeltaStorage() == PARTITIONED && !luName.equals("k2_ref")) {
                result.waitForIt();
                startPartitionDeltaJobs(luName, iidProps.numberOfJobs, iidProps.numberOfPartitions, iidProps.affinity);
            }
        }
    }

    /**
     * Before the range assignor is initialized, any partitioned-storage setup counts as a change,
     * so the jobs start on a first deploy.
     */
    private boolean changeInDelta(String luName, LUType.LuIidFinderProp iidProps) {
        if (!IidRangeAssignor.isInitialized()) {
            return IifProperties.getInstance().getDeltaStorage() == PARTITIONED;
        }
        return numOfPartitionsChanged(luName, iidProps) ||
                numOfJobsChanged(luName, iidProps) ||
                deltaAffinityChanged(luName, iidProps);
    }

    /**
     * With old 8 and new 8 under partitioned storage, the result is false; with new 16, it is
     * true. With no old value, it is true only for a positive new count under partitioned storage.
     * A known old value under non-partitioned storage always counts as changed.
     */
    private boolean numOfPartitionsChanged(String luName, LUType.LuIidFinderProp iidProps) {
        int newVal = iidProps.numberOfPartitions;
        Integer oldVal = IidRangeAssignor.getInstance().getNumOfPartitions(luName);
        if (oldVal != null) {
            if (IifProperties.getInstance().getDeltaStorage() != PARTITIONED) {
                return true;
            }
            if (newVal == oldVal) {
                return false;
            }
        }

        return newVal > 0 && IifProperties.getInstance().getDeltaStorage() == PARTITIONED;
    }

    /**
     * The old value is the number of non-archived partitioned-delta jobs whose names parse to this
     * LU. For example, 4 jobs against a new value of 4 gives false, and a new value of 6 gives
     * true.
     */
    private boolean numOfJobsChanged(String luName, LUType.LuIidFinderProp iidProps) {
        if (IifProperties.getInstance().getDeltaStorage() != PARTITIONED) {
            return false;
        }
        int newVal = iidProps.numberOfJobs;
        long oldVal = JobsApi.status(PARTITIONED_DELTA_JOB).jobs().stream().map(JobEntityWrapper::getEntity)
                .filter(entity -> !entity.isArchived()).filter(entity -> getLuName(entity.getName()).equals(luName))
                .count();
        if (oldVal > 0) {
            if (IifProperties.getInstance().getDeltaStorage() != PARTITIONED) {
                return true;
            }
            if (newVal == oldVal) {
                return false;
            }
        }

        return newVal > 0 && IifProperties.getInstance().getDeltaStorage() == PARTITIONED;
    }

    /**
     * The new affinity is the LU's own setting combined with the configured partitioned-delta
     * affinity. It is compared with the affinity of the first active job for this LU, or an empty
     * affinity when no such job exists.
     */
    private boolean deltaAffinityChanged(String luName, LUType.LuIidFinderProp iidProps) {
        if (IifProperties.getInstance().getDeltaStorage() != PARTITIONED) {
            return false;
        }
        String newVal = iidProps.affinity;
        Affinity newAffinity = Affinity.from(newVal);
        newAffinity.add(Configurator.load(PartitionedDeltaConfig.class).PARTITIONED_DELTA_JOB_AFFINITY);
        Affinity oldAffinity = JobsApi.status(PARTITIONED_DELTA_JOB).jobs().stream().map(JobEntityWrapper::getEntity)
                .filter(entity -> !entity.isArchived()).filter(entity -> getLuName(entity.getName()).equals(luName))
                .map(JobEntity::getAffinity).findFirst().orElse(new Affinity());

        return !newAffinity.equals(oldAffinity);
    }

    /**
     * Strips the job-type prefix and the last underscore segment, so an LU name with underscores
     * survives: prefix plus "_MY_LU_2" gives "MY_LU". A name with no underscore left makes
     * substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    private static String getLuName(String jobName) {
        String str = jobName.replace(PARTITIONED_DELTA_JOB + "_", "");
        int i = str.lastIndexOf("_");
        return str.substring(0, i);
    }

    /**
     * Lists the topics with an admin client built from the partitioned_delta properties. The call
     * blocks on the future, and the client is closed after use.
     */
    private boolean isTopicExists(String topic) throws ExecutionException, InterruptedException {
        KafkaAdminProperties adminProps = Configurator.load(KafkaAdminProperties.class, "partitioned_delta");
        try (AdminClient admin = AdminClient.create(adminProps.getProperties("partitioned_delta"))) {
            ListTopicsResult kt = admin.listTopics();
            Set<String> kafkaTopics = kt.names().get();
            return kafkaTopics.contains(topic);
        }
    }

    /**
     * A missing topic is created with the LU's partition count, which is validated first. Jobs
     * then start whether or not the topic already existed.
     */
    private void startPartitionDeltaJobs(String luName, int numberOfJobs, int numberOfPartitions, String affinity) throws ExecutionException, InterruptedException {
        String topic = IidfKafkaUtils.getKafkaPartitionedDeltaTopic(luName);
        if (!isTopicExists(topic)) {
            validateNumOfPartitions(numberOfPartitions, numberOfJobs);
            IidFinderJobUtils.createTopic(topic, numberOfPartitions, "partitioned_delta");
        }
        IidFinderJobUtils.startPartitionedDeltaJobs(luName, numberOfJobs, affinity);
    }

    /**
     * Partitions must be positive and at least as many as the jobs. For example, 4 partitions with
     * 6 jobs, or 0 partitions, are rejected.
     */
    private void validateNumOfPartitions(int numOfPartitions, int numberOfJobs) {
        if (numOfPartitions <= 0) {
            throw new IllegalArgumentException("Number of partitions must be greater than zero!");
        }
        if (numOfPartitions < numberOfJobs) {
            throw new IllegalArgumentException(String.format("Number of workers '%s' can't be greater than the number of partitions '%s'", numberOfJobs, numOfPartitions));
        }
    }

}
