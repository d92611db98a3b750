/*
 * Boots the Fabric session layer as a boot module. start loads settings and sets up authorization
 * and authentication. It takes the database service and the LU type lookups from the shared boot
 * context and passes them to Fabric.initialize, which must run before anything that audits,
 * connects or opens a database connection. It then wires auditing, session callbacks, the
 * lazy-commit cache, job types, pub/sub, CDC and common-area statements, prepares an empty schema
 * per plain LU type, and starts the HTTP API. The session provider is published under
 * "fabricSession" last, and stop clears that key first before shutting down what start created.
 */
package com.jaltenor.fabric.session;

import com.jaltenor.cdbms.DriverProperties;
import com.jaltenor.cdbms.WebServer;
import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.dao.LUTypeInfoDao;
import com.jaltenor.cdbms.dao.SecurityDao;
import com.jaltenor.cdbms.finder.DeltaFilesFactory;
import com.jaltenor.cdbms.finder.IidRangeAssignor;
import com.jaltenor.cdbms.finder.PartitionedDeltaService;
import com.jaltenor.cdbms.finder.api.IidFinderApi;
import com.jaltenor.cdbms.interfaces.ai.FabricLLMInterfaceProvider;
import com.jaltenor.cdbms.interfaces.pubsub.PubSubMessageAPI;
import com.jaltenor.cdbms.interfaces.pubsub.pubsubSettings.PubSubConfiguration;
import com.jaltenor.cdbms.interfaces.pubsub.pubsubSettings.PubSubConfigurationFactory;
import com.jaltenor.cdbms.jobs.JobContainer;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobFactory;
import com.jaltenor.cdbms.jobs.interfaces.DiscoveryCrawlerJob;
import com.jaltenor.cdbms.jobs.interfaces.FabricIoMetadataProvider;
import com.jaltenor.cdbms.lut.FunctionDef;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.IifProperties;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.cdbms.shared.ResultSetUnwrapper;
import com.jaltenor.cdbms.shared.session.AuditProxy;
import com.jaltenor.cdbms.shared.session.FabricSessionService;
import com.jaltenor.cdbms.ws.StatusServlet;
import com.jaltenor.fabric.LocalDCDistribution.LocalDCDistributionJob;
import com.jaltenor.fabric.api.ApiServlet;
import com.jaltenor.fabric.api.ApiServletSettings;
import com.jaltenor.fabric.api.writers.Writers;
import com.jaltenor.fabric.auditing.AuditConfig;
import com.jaltenor.fabric.auditing.Auditing;
import com.jaltenor.fabric.auditing.FabricAuditing;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.authentication.AuthenticationServices;
import com.jaltenor.fabric.authentication.providers.Authenticator;
import com.jaltenor.fabric.authentication.providers.WebAuthenticatorTypes;
import com.jaltenor.fabric.authorization.AuthorizationServices;
import com.jaltenor.fabric.authorization.Authorizer;
import com.jaltenor.fabric.authorization.oauth.OAuth2Initializer;
import com.jaltenor.fabric.boot.BootContext;
import com.jaltenor.fabric.boot.BootModule;
import com.jaltenor.fabric.catalog.FabricIoMetadata;
import com.jaltenor.fabric.cdc.CdcManager;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;
import com.jaltenor.fabric.common.io.basic.IoProviderService;
import com.jaltenor.fabric.commonArea.CommonAreaPrepareStatementFactory;
import com.jaltenor.fabric.commonArea.CommonTableTransaction;
import com.jaltenor.fabric.fabricdb.FabricDBConnection;
import com.jaltenor.fabric.fabricdb.IFabricDB;
import com.jaltenor.fabric.fabricdb.cache.MdbCache;
import com.jaltenor.fabric.fabricdb.metadata.Schema;
import com.jaltenor.fabric.session.common.FabricSessionException;
import com.jaltenor.fabric.session.common.Utils;
import com.jaltenor.fabric.session.commonArea.ReplicateCommonTableJob;
import com.jaltenor.fabric.session.commonArea.SyncCommonTableJob;
import com.jaltenor.fabric.session.managedbean.AuthenticationMB;
import com.jaltenor.fabric.session.managedbean.CommonMB;
import com.jaltenor.fabric.session.managedbean.FabricCommandMB;
import com.jaltenor.fabric.session.managedbean.FabricSingleCommandMB;
import com.jaltenor.fabric.session.managedbean.IsAliveMB;
import com.jaltenor.fabric.session.managedbean.LLMInvokeMB;
import com.jaltenor.fabric.session.managedbean.LUMb;
import com.jaltenor.fabric.session.managedbean.LogoutMB;
import com.jaltenor.fabric.session.managedbean.MTableMB;
import com.jaltenor.fabric.session.managedbean.ReportsMB;
import com.jaltenor.fabric.session.managedbean.catalog.GraphDbMB;
import com.jaltenor.fabric.session.managedbean.catalog.GraphDbMBHidden;
import com.jaltenor.fabric.session.managedbean.catalog.RulesMB;
import com.jaltenor.fabric.session.security.auth.FabricApikeyAuthImp;
import com.jaltenor.fabric.session.security.auth.UsernameSecretKeyImp;
import com.jaltenor.fabric.session.sql.CommonTablePreparedStatement;
import com.jaltenor.fabric.task.management.FabricTaskServices;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class FabricBoot implements BootModule {

    private static Log log = Log.a(FabricBoot.class);

    @Override
    public void start(BootContext bootContext, Map<String, String> params) throws Exception {
        // Loaded once here and captured by the lazy-commit suppliers below; Fabric.initialize gets
        // a separate instance from a second Configurator.load call.
        final FabricSessionConfig config = Configurator.load(FabricSessionConfig.class);
        FabricTaskServices.run();

        AuthorizationServices.init(Authorizer.defaultAuthorizer());
        // The web provider comes from WEB_AUTHENTICATION_PROTOCOL, upper-cased before
        // WebAuthenticatorTypes.valueOf, so "saml" matches SAML; a value with no matching constant
        // throws IllegalArgumentException and aborts start.
        AuthenticationServices.init(
                (Authenticator) bootContext.get("authenticator"),
                WebAuthenticatorTypes.valueOf(Configurator.load(FabricConfig.class).WEB_AUTHENTICATION_PROTOCOL.toUpperCase()).provider(),
                new FabricApikeyAuthImp(),
                new UsernameSecretKeyImp(),
                OAuth2Initializer::get,
                SecurityDao.instance.internalToken(),
                SecurityDao.instance.internalSecretHashed(),
                SecurityDao.instance::checkIfRoleExists
        );

        // requireNonNull makes start fail at once with NullPointerException when the boot context
        // holds no database service under this key.
        IFabricDB fabricDB = (IFabricDB) Objects.requireNonNull(bootContext.get("FabricDBService"));

        // The context stores untyped values, so these raw casts are unchecked; a value of the
        // wrong type fails only when it is later applied.
        Function<String, LUType> luTypeByName = (Function) Objects.requireNonNull(bootContext.get("luTypeByName"));
        Supplier<Collection<String>> luTypeList = (Supplier) Objects.requireNonNull(bootContext.get("luTypeList"));


        // The affinity predicate asks this node, at LOCAL_QUORUM, whether it meets the affinity
        // given as a string.
        Fabric.initialize(
                fabricDB,
                loadAuditing(),
                schemas(),
                s -> FabricClusterAPI.getMe(Consistency.LOCAL_QUORUM).amIMeetAffinity(s),
                Configurator.load(FabricSessionConfig.class),
                luTypeByName,
                luTypeList);

        // The project name is taken from the first listed LU type; with an empty list nothing is
        // set.
        luTypeList.get().stream()
                .findFirst()
                .map(luTypeByName)
                .map(l -> l.projectName)
                .ifPresent(Fabric::setProjectName);

        // Every audited session event is forwarded to Fabric.audit with the session's user, remote
        // IP, protocol, execution id, internal flag and authenticator; the cast assumes the
        // session is a FabricSession.
        AuditProxy.init((event, args, session) -> {
            FabricSession fs = (FabricSession) session;
            Fabric.audit(event, fs.getUser().name(), fs.getRemoteIP(), fs.getProtocol(), fs.executionId(), fs.isInternal(), null, fs.getUser().authenticator(), args);
        });

        // Besides creating the provider, this registers its connect methods with
        // FabricSessionService.
        FabricSessionProvider sessionProvider = getFabricSessionProvider();

        // Limits are passed as suppliers, so the cache reads the config fields when it asks for
        // them rather than values copied here; with defaults that is 1000 entries expiring 120
        // minutes after write, filled by sessions from lazyConnectionSupplier.
        LazyCommitLRU.initialize(this::lazyConnectionSupplier, () -> config.LAZY_COMMIT_LRU_MAX_SIZE, () -> config.LAZY_COMMIT_EXPIRE_AFTER_WRITE_MIN, TimeUnit.MINUTES, () -> config.LAZY_COMMIT_ATTACH_POLICY);

        //register jobs
        JobFactory.INSTANCE.register(new JobContainer(JobEntity.JobType.COMMONAREA_TABLE_SYNC, SyncCommonTableJob::new));

        JobFactory.INSTANCE.register(new JobContainer(JobEntity.JobType.COMMONAREA_TABLE_REPLICATE, ReplicateCommonTableJob::new));

        // The local-DC distribution job type exists only when DISTRIBUTE_LOCAL_DC_ONLY is set.
        if (DriverProperties.getInstance().DISTRIBUTE_LOCAL_DC_ONLY) {
            JobFactory.INSTANCE.register(new JobContainer(JobEntity.JobType.LOCAL_DC_DISTRIBUTION, LocalDCDistributionJob::new));
        }

        // The partitioned delta service is installed only for PARTITIONED delta storage; otherwise
        // IidFinderApi is left as it was.
        if (IifProperties.getInstance().getDeltaStorage() == IifProperties.DeltaType.PARTITIONED) {
            IidFinderApi.setDeltaService(PartitionedDeltaService.getInstance());
        }

        // Runs before PubSubMessageAPI is added, so a multi-node in-memory setup aborts start
        // before that provider is registered.
        assertPubSubTypeInMemory();
        IoProviderService.instance().add(new PubSubMessageAPI());

        CdcManager.init();

        // Each common-area prepared statement is wrapped in a CommonTablePreparedStatement bound
        // to its query and the supplier of the owning transaction.
        CommonAreaPrepareStatementFactory.TriFunction<String, Supplier<CommonTableTransaction>, PreparedStatement, PreparedStatement> triFunction =
                (query, ownerSupplier, preparedStatement) -> Util.rte(() -> new CommonTablePreparedStatement(query, ownerSupplier, preparedStatement));

        CommonAreaPrepareStatementFactory.getInstance().set(triFunction);

        // k2_ref is resolved once and shared by every LU's schema preparation.
        initEmptySchemas(luTypeList.get().stream().map(luTypeByName), k2ref(luTypeList, luTypeByName));
        startApiServlet();

        IoProviderService.instance().add(new FabricLLMInterfaceProvider());

        DiscoveryCrawlerJob.fabricIoMetadata = new FabricIoMetadataProvider(FabricIoMetadata::new);
        // Published last, so the provider appears in the context only after every step above has
        // succeeded.
        bootContext.set("fabricSession", sessionProvider);
    }

    /**
     * Reads TYPE from the default_pubsub configuration; for example TYPE=memory with two ALIVE
     * nodes throws, while the same type on a single node passes.
     */
    private void assertPubSubTypeInMemory() throws NoSuchFieldException, IllegalAccessException {
        PubSubConfiguration pubSubConfig = Util.rte(() -> PubSubConfigurationFactory.produce(Arrays.asList("default_pubsub")));
        String type = pubSubConfig.get("TYPE").toString();

        if (type.equalsIgnoreCase(PubSubMessageAPI.PubSubType.MEMORY.toString()) &&
                FabricClusterAPI.getNodes(null, Consistency.LOCAL_QUORUM, FabricClusterAPI.NodeStatus.ALIVE).size() > 1) {
            throw new RuntimeException("PubSub Memory mode can be used only in a single node mode");
        }
    }

    /**
     * Returns the LU type named exactly "k2_ref", or null when none is listed.
     */
    private LUType k2ref(Supplier<Collection<String>> luTypeList, Function<String, LUType> luTypeByName) {
        return luTypeList.get().stream().filter(lut -> lut.equals("k2_ref")).map(luTypeByName).findFirst().orElse(null);
    }

    /**
     * Ref and web-service LU types are skipped; each remaining LU runs in its own
     * Util.safeExecution call.
     */
    private static void initEmptySchemas(Stream<LUType> luTypeList, LUType k2ref) {
        luTypeList.filter(lut -> !lut.isRef() && !lut.isWs()).forEach(lut -> Util.safeExecution(() -> initEmptySchema(lut, k2ref)));
    }

    /**
     * Registers k2_ref's functions before the LU's own, then attaches the LU under a fresh random
     * id in CACHED_OR_NEW mode and evicts it straight away; try-with-resources closes the
     * connection even when a step throws.
     */
    public static void initEmptySchema(LUType lut, LUType k2ref) throws SQLException {
        try (FabricDBConnection fdb = Fabric.getFabricDbConnection()) {
            applyEmptyFunctions(fdb, k2ref);
            applyEmptyFunctions(fdb, lut);
            fdb.attach(lut.luName, Util.fastUUID().toString(), MdbCache.Mode.CACHED_OR_NEW, true);
            fdb.evict(lut.luName);
        }
    }

    /**
     * A null LU type, such as a missing k2_ref, is a no-op; each function is registered under its
     * name and the real method's parameter types with a body that always returns null.
     */
    private static void applyEmptyFunctions(FabricDBConnection fdb, LUType lut) {
        if (lut != null) {
            for (FunctionDef f : lut.mdbFunctions) {
                fdb.function(f.getName().value, objects -> null, f.getMethod().getParameterTypes());
            }
        }
    }

    /**
     * The fourth callback builds a session for a bare username by authenticating it through the
     * hashed internal secret.
     */
    public FabricSessionProvider getFabricSessionProvider() {
        FabricSessionProvider sessionProvider = new FabricSessionProvider();
        FabricSessionService.init(
                sessionProvider::connectUsingCredentials,
                sessionProvider::connectUsingToken,
                sessionProvider::connectUsingAuthenticatedUser,
                username -> sessionUsingAuthUser(AuthenticationServices.instance().byInternalUserSecret(SecurityDao.instance.internalSecretHashed(), username), sessionProvider),
                sessionProvider::cloneAuth);
        return sessionProvider;
    }

    /**
     * Connects as the given user with this node's effective IP as the remote address and DRIVER as
     * the protocol; failures are wrapped by FabricSessionException.wrap.
     */
    public FabricSession sessionUsingAuthUser(AuthenticatedUser user, FabricSessionProvider sessionProvider) {
        return FabricSessionException.wrap(() -> sessionProvider.connectUsingAuthenticatedUser(user, FabricClusterAPI.getMe(Consistency.LOCAL_QUORUM).getEffectiveIp(), Utils.SUPPORTED_PROTOCOLS.DRIVER.toString()));
    }

    /**
     * The studioNoAuth environment variable overrides the OPENAPI_AUTH setting: studioNoAuth=true
     * gives false (no auth), and an unset or empty value falls back to the setting.
     */
    private boolean isOpenApiRequireAuth() {
        String env = Util.env("studioNoAuth");
        if (Util.isEmpty(env)) {
            return Configurator.load(ApiServletSettings.class).OPENAPI_AUTH;
        } else {
            return !ParamConvertor.toBool(env);
        }
    }

    private void startApiServlet() {
        final WebServer.WebServerConfig config = Configurator.load(WebServer.WebServerConfig.class);
        // The size supplier converts megabytes to bytes, for example 10 becomes 10 * 1024 * 1024L
        // = 10485760.
        ApiServlet.start(() -> config.WEB_SERVICE_MAX_POST_SIZE_IN_MB * 1024 * 1024L, FabricSessionProvider::audit, isOpenApiRequireAuth());
        Writers.register(new ResultSetUnwrapper());

        // Endpoint groups are registered only after ApiServlet.start has been called.
        ApiServlet.register(new CommonMB().getEndpoints());
        ApiServlet.register(new LUMb().getEndpoints());
        ApiServlet.register(new FabricCommandMB().getEndpoints());
        ApiServlet.register(new FabricSingleCommandMB().getEndpoints());
        ApiServlet.register(new AuthenticationMB().getEndpoints());
        ApiServlet.register(new LogoutMB().getEndpoints());
        ApiServlet.register(new IsAliveMB().getEndpoints());
        ApiServlet.register(new StatusServlet().getEndpoints());
        ApiServlet.register(new ReportsMB().getEndpoints());
        ApiServlet.register(new GraphDbMB().getEndpoints());
        ApiServlet.register(new GraphDbMBHidden().getEndpoints());
        ApiServlet.register(new RulesMB().getEndpoints());
        ApiServlet.register(new MTableMB().getEndpoints());
        ApiServlet.register(new LLMInvokeMB().getEndpoints());
    }

    /**
     * Connects as the internal user with a null username and grants ADDITIONAL_PERMISSIONS "ALL"
     * in the session scope.
     */
    private FabricSession lazyConnectionSupplier() {
        return Util.rte(() -> {
            FabricSession session = Fabric.connect(AuthenticationServices.instance().byInternalUserSecret(SecurityDao.instance.internalSecretHashed(), null));
            session.scope.put(Options.ADDITIONAL_PERMISSIONS.name(), "ALL");
            return session;
        });
    }

    /**
     * Schemas come from every LU type listed by LUTypeInfoDao, not from the luTypeList supplier in
     * the boot context.
     */
    private List<Schema> schemas() {
        List<Schema> s = new ArrayList<>();
        LUTypeInfoDao.instance.listLuTypes().stream().forEach(l -> s.addAll(getSchemas(l)));
        return s;
    }

    /**
     * When a project directory is present (debug mode), a failing LU type is logged and
     * contributes no schemas so start continues; otherwise the exception propagates and start
     * fails.
     */
    private List<Schema> getSchemas(String l) {
        try {
            return LUTypeFactoryImpl.getInstance().getTypeByName(l).schemas();
        } catch (Exception e) {
            if (com.jaltenor.cdbms.shared.Utils.projectDir().isPresent()) {
                log.error(String.format("Fail to deploy '%s' on start-up(debug mode),start-up with out it, fix implementation and deploy again", l), e);
                return new ArrayList<>();
            }
            throw e;
        }
    }

    /**
     * Only an AUDIT value of "ON", in any case, enables FabricAuditing; any other value yields the
     * no-op auditor.
     */
    private Auditing loadAuditing() {
        AuditConfig config = Configurator.load(AuditConfig.class);
        if ("ON".equalsIgnoreCase(config.AUDIT)) {
            return new FabricAuditing();
        }
        return Auditing.nop();
    }

    /**
     * The id range assignor and delta files are closed only if the assignor was initialized.
     */
    @Override
    public void stop(BootContext bootContext) {
        bootContext.set("fabricSession", null);
        LazyCommitLRU.getInstance().close();
        FabricTaskServices.stop();
        if (IidRangeAssignor.isInitialized()) {
            IidRangeAssignor.getInstance().close();
            DeltaFilesFactory.getInstance().shutdown();
        }
        CdcManager.instance().shutdown();
    }

    /**
     * WEB_AUTHENTICATION_PROTOCOL must name a WebAuthenticatorTypes constant once upper-cased; it
     * defaults to SERVER_AUTHENTICATOR.
     */
    @Settings.section("fabric")
    @Settings.update(false)
    private static class FabricConfig extends Settings {
        @Settings.description("The following will define the protocol to use for the web authentication.\nAvailable protocols [SERVER_AUTHENTICATOR, SAML]")
        public String WEB_AUTHENTICATION_PROTOCOL = "SERVER_AUTHENTICATOR";
    }

}
