package com.jaltenor.fabric.session;

import com.jaltenor.cdbms.shared.session.FabricSessionService;
import com.jaltenor.fabric.boot.BootContext;
import com.jaltenor.fabric.boot.BootModule;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class DeployArtifacts implements BootModule {

    private static final Log log = Log.a(DeployArtifacts.class);
    /**
     * Placeholders in order: LU name, path to its ludb.jar, path to its ludbXMLs.zip.
     */
    static final String command = "DEPLOY %s WITH JAR '%s' ZIP_FILE '%s' NOSYNC true SOFT_DEPLOY false;";

    /**
     * Missing or empty config entries only log and skip their step, so startup continues. All
     * three steps share one internal session and run in this order.
     */
    public void start(BootContext bootContext, Map<String, String> config) throws Exception {

        String envFile = config.get("envFile");
        String envValue = config.get("envValue");
        String artifactsDir = config.get("artifactsDir");

        try (Session session = FabricSessionService.connectInternal("deploy-artifacts-service")) {
            session.updateSession("", true);
            deployEnv(session, envFile);
            setEnv(session, envValue);
            deployArtifacts(session, artifactsDir);
        }
    }

    public void stop(BootContext bootContext) {
    }

    /**
     * Deploy environment file to the session
     *
     * @param session  - session to deploy environment file to
     * @param envFile  - path to the environment file
     * @throws Exception
     */
    private static void deployEnv(Session session, String envFile) throws Exception {
        // A null or empty path and a path that does not exist are handled the same way: logged,
        // nothing deployed.
        if (!Util.isEmpty(envFile) && Files.exists(Paths.get(envFile))) {
            log.info("Deploying environment file: " + envFile);
            JdbcUtil.execute(session, "DEPLOY ENVIRONMENTS FROM FILE ?", new Object[]{envFile});
        } else {
            log.info("Environment file not found: " + envFile);
        }
    }

    /**
     * Set environment for the session
     *
     * @param session     - session to set environment for
     * @param envValue    - environment name
     * @throws Exception
     */
    private static void setEnv(Session session, String envValue) throws Exception {
        if (!Util.isEmpty(envValue)) {
            log.info("Setting environment: " + envValue);
            JdbcUtil.execute(session, "set_global environment ?", new Object[]{envValue});
        } else {
            log.info("No environment to set");
        }
    }

    /**
     * Deploy all LUs found in the artifacts directory, k2_ref first and k2_ws last
     *
     * @param session      - session to deploy artifacts to
     * @param artifactsDir - path to the artifacts directory
     * @throws IOException
     */
    private static void deployArtifacts(Session session, String artifactsDir) throws IOException {
        if (!Util.isEmpty(artifactsDir)) {
            Path artifactsPath = Paths.get(artifactsDir);
            if (Files.exists(artifactsPath)) {
                log.info("Deploying artifacts from: " + artifactsDir);
                Map<String, Path> lus = getLus(artifactsPath);
                // k2_ref is deployed before every other LU and k2_ws after all of them. The rest
                // follow HashMap order, which is not defined.
                Path k2ref = lus.remove("k2_ref");
                Path k2ws = lus.remove("k2_ws");
                deployCommand(session, "k2_ref", k2ref);
                lus.forEach((lu, path) -> deployCommand(session, lu, path));
                deployCommand(session, "k2_ws", k2ws);
            } else {
                log.info("Artifacts directory not found: " + artifactsDir);
            }
        } else {
            log.info("Artifacts path not found: " + artifactsDir);
        }
    }

    /**
     * Maps every subdirectory, skipping plain files, to its file name. Names within one
     * directory are unique, so no entry overwrites another.
     */
    private static Map<String, Path> getLus(Path artifactsPath) throws IOException {
        Map<String, Path> lus = new HashMap<>();
        try (Stream<Path> paths = Files.list(artifactsPath)) {
            paths.filter(Files::isDirectory).forEach(lu -> lus.put(lu.toFile().getName(), lu));
        }
        return lus;
    }

    /**
     * Deploy Lu
     *
     * @param session  - session to deploy Lu to
     * @param luName - LU name
     * @param luPath - path to the LU jar and it's xml
     */
    private static void deployCommand(Session session, String luName, Path luPath) {
        if (luPath == null) return; // k2_ref or k2_ws has no folder: nothing to deploy
        // For LU "k2_ref" at "/a/k2_ref" this gives "DEPLOY k2_ref WITH JAR '/a/k2_ref/ludb.jar'
        // ZIP_FILE '/a/k2_ref/ludbXMLs.zip' ...".
        String command = String.format(DeployArtifacts.command, luName, luPath.resolve("ludb.jar"), luPath.resolve("ludbXMLs.zip"));
        log.info("Deploying {} ...", luName);
        // Wrapped because this runs inside a forEach lambda, which cannot throw the checked
        // exception of execute.
        Util.rte(() -> JdbcUtil.execute(session, command, new Object[]{}));
    }
}
