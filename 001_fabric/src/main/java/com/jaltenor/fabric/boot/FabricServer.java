/*
 * Runs the server's whole life cycle from main. start fills one BootContext with the
 * authenticator, the micro-DB service and the LU type lookups before any boot module starts, so
 * each module can read them; stop later takes the modules down again. The started list is the
 * state the two methods share: a module joins it only after its start returns, and stop drains it
 * from the end. Both methods lock the same instance, so a shutdown during boot waits until start
 * has returned or thrown.
 */
package com.jaltenor.fabric.boot;

import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.jobs.JobExecutor;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.fabric.authentication.providers.FabricAuthenticator;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;
import com.jaltenor.fabric.fabricdb.SqliteFabricDB;
import com.jaltenor.fabric.session.DeployArtifacts;
import com.jaltenor.fabric.session.FabricBoot;
import com.jaltenor.fabric.session.RolesPermissionBoot;
import com.jaltenor.fabric.session.command.SetGlobalCommand;
import com.jaltenor.internalDb.InternalDb;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Starts the server: loads config.ini from the config folder ($FABRIC_CONF, else
 * $FABRIC_HOME/config), opens the system DB and the micro-DB service in the data folder,
 * registers this node, then starts the boot modules in order; they are stopped in reverse order
 * when the JVM shuts down.
 */
public class FabricServer {
    private static final Log log = Log.a(FabricServer.class);

    private final BootContext context = new BootContext();
    private final List<BootModule> started = new ArrayList<>();

    /**
     * Read from the boot section of config.ini by Configurator.load inside start.
     */
    @Settings.section("boot")
    public static class BootConfig extends Settings {
        @Settings.description("The folder of the system DB and the micro-DB files")
        public String DATA_DIR = "${FABRIC_HOME}/data";
        @Settings.description("Environments file deployed at start; empty for none")
        public String ENV_FILE = "";
        @Settings.description("Environment set at start; empty for none")
        public String ENV_VALUE = "";
        @Settings.description("Folder of LU artifacts (one folder per LU with ludb.jar and ludbXMLs.zip) deployed at start; empty for none")
        public String ARTIFACTS_DIR = "";

        public BootConfig() {
        }
    }

    public static void main(String[] args) throws Exception {
        FabricServer server = new FabricServer();
        // The hook is registered before start, so it also runs on the System.exit below and on a
        // JVM shutdown that comes during boot.
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "fabric-shutdown"));
        try {
            server.start();
        } catch (Exception e) {
            // A boot module that fails ends the process; the shutdown hook stops the modules started.
            log.error("Fabric server failed to start", e);
            System.exit(1);
        }
    }

    public BootContext context() {
        return context;
    }

    public synchronized void start() throws Exception {
        // The configuration is opened first, and every Configurator.load below runs after it,
        // including the NodeConfig load that gives the cluster id.
        Configurator.start(Util.configDir().resolve("config.ini").toString());
        BootConfig config = Configurator.load(BootConfig.class);
        File data = new File(config.DATA_DIR);
        String clusterId = Configurator.load(FabricClusterAPI.NodeConfig.class).CLUSTER_ID;
        // A blank or absent cluster id leaves ClusterUtil uninitialized; a set id is trimmed, so "
        // c1 " becomes "c1".
        if (!Util.isEmpty(clusterId)) {
            ClusterUtil.init(clusterId.trim());
        }

        // Both stores sit under DATA_DIR, with system_db for InternalDb and mdb for the micro-DB
        // files; the node registers only after InternalDb.instance is set.
        InternalDb.instance = new InternalDb(new File(data, "system_db"));
        SqliteFabricDB fabricDB = new SqliteFabricDB(new File(data, "mdb"));
        FabricClusterAPI.registerThisNode();
        // the stored config overrides, as SET_GLOBAL CONFIG_OVERRIDES applies them on each node
        SetGlobalCommand.localSetGlobalConfig();

        context.set("authenticator", new FabricAuthenticator());
        context.set("FabricDBService", fabricDB);
        // The casts give the method references a target type; a module that reads luTypeByName or
        // luTypeList gets an Object and must cast it back to Function or Supplier.
        context.set("luTypeByName", (Function<String, Object>) LUTypeFactoryImpl.getInstance()::getTypeByName);
        context.set("luTypeList", (Supplier<Collection<String>>) LUTypeFactoryImpl.getInstance()::getTypesName);

        // Modules start in this order and stop in reverse. Map.of rejects null values, so none of
        // the three boot settings may be null.
        start(new FabricBoot(), Map.of());
        start(new DeployArtifacts(), Map.of("envFile", config.ENV_FILE, "envValue", config.ENV_VALUE, "artifactsDir", config.ARTIFACTS_DIR));
        start(new RolesPermissionBoot(), Map.of());
        // jobs due at the start run once the LUs are deployed
        JobExecutor.start();
        log.info("Fabric server started");
    }

    private void start(BootModule module, Map<String, String> params) throws Exception {
        module.start(context, params);
        // A module is added only after its start returns, so a module whose start throws is never
        // stopped.
        started.add(module);
    }

    public synchronized void stop() {
        while (!started.isEmpty()) {
            // The module is removed before it is stopped, so a second stop call finds the list
            // empty and stops nothing twice.
            BootModule module = started.removeLast();
            Util.safeExecution(() -> module.stop(context));
        }
    }
}
