/*
 * The first three tests go through the shared TestServer. The rest each start a separate server
 * JVM with startServer, using a copy of the repository's config.ini edited by regex pairs, a free
 * port and a data folder in a temp dir, and then use login and command against it. Those processes
 * are destroyed in finally with a 20-second wait, and their output in dir/log is printed in
 * assertion messages.
 */
package com.jaltenor.fabric.boot;

import com.jaltenor.fabric.common.Util;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FabricServerTest {

    @Test
    void startsAndAnswersIsAlive() throws Exception {
        HttpResponse<String> alive = TestServer.send(TestServer.request("isAlive").header("Accept", "application/json"));
        assertEquals(200, alive.statusCode());
        // Asked for JSON, isAlive answers with status true.
        assertEquals("{\"status\":true}", alive.body());
    }

    @Test
    void adminLogsInWithConfiguredPasswordAndWrongPasswordIsRefused() throws Exception {
        HttpResponse<String> ok = TestServer.authenticate("admin", "admin");
        assertEquals(200, ok.statusCode());
        // A good login sets the jwt cookie as HttpOnly.
        assertTrue(ok.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("jwt=") && c.contains("HttpOnly")));

        assertEquals(401, TestServer.authenticate("admin", "wrong").statusCode());
        // A wrong password and an unknown user both get 401.
        assertEquals(401, TestServer.authenticate("nobody", "admin").statusCode());
    }

    @Test
    void protectedEndpointNeedsTheJwt() throws Exception {
        assertEquals(401, TestServer.send(TestServer.request("status")).statusCode());
        String jwt = TestServer.jwtCookie(TestServer.authenticate("admin", "admin"));
        assertEquals(200, TestServer.send(TestServer.request("status").header("Cookie", jwt)).statusCode());
        // A cookie with one character appended is refused, just like no cookie at all.
        assertEquals(401, TestServer.send(TestServer.request("status").header("Cookie", jwt + "x")).statusCode());
    }

    /**
     * A server of its own (a second JVM) started with a cluster id in config.ini answers it and
     * names its system DB keyspaces with it.
     */
    @Test
    void clusterIdComesFromConfigIni(@TempDir Path dir) throws Exception {
        int port = freePort();
        // The first pair empties ENV_FILE, ENV_VALUE and ARTIFACTS_DIR but keeps the keys through
        // "$1="; the second pair sets CLUSTER_ID to east_19.
        Process server = startServer(dir, port, "(?m)^(ENV_FILE|ENV_VALUE|ARTIFACTS_DIR)=.*$", "$1=", "(?m)^CLUSTER_ID=.*$", "CLUSTER_ID=east_19");
        try {
            String api = "http://127.0.0.1:" + port + "/api/";
            HttpResponse<String> id = command(api, login(server, api, dir), "cluster_id");
            assertEquals("[{\"cluster_id\":\"east_19\"}]", id.body());
            // The cluster id appears in the system DB file name: k2system_east_19.db.
            assertTrue(Files.exists(dir.resolve("data/system_db/k2system_east_19.db")));
        } finally {
            server.destroy();
            server.waitFor(20, TimeUnit.SECONDS);
        }
    }

    /**
     * A config override set with SET_GLOBAL holds after a restart: the starting server applies the
     * stored overrides (here the system DB proxy mode, off in config.ini).
     */
    @Test
    void configOverridesHoldAfterARestart(@TempDir Path dir) throws Exception {
        int port = freePort();
        String api = "http://127.0.0.1:" + port + "/api/";
        // The same pairs and folder are passed to both starts, so the second process reads the
        // data the first one wrote.
        String[] ini = {"(?m)^(ENV_FILE|ENV_VALUE|ARTIFACTS_DIR)=.*$", "$1="};
        Process server = startServer(dir, port, ini);
        try {
            String override = "set_global config_overrides_add='{\"globalproperties.ENABLE_SYSTEM_DB_PROXY\":\"true\"}'";
            // Stores an override that turns ENABLE_SYSTEM_DB_PROXY on.
            assertEquals(200, command(api, login(server, api, dir), override).statusCode());
        } finally {
            server.destroy();
            server.waitFor(20, TimeUnit.SECONDS);
        }
        // The first process has ended by now, so the same port is free to reuse.
        server = startServer(dir, port, ini);
        try {
            // A 200 answer shows that the stored override was applied at start; on failure the
            // body is printed.
            HttpResponse<String> r = command(api, login(server, api, dir), "set SYSTEM_DB_PROXY=true");
            assertEquals(200, r.statusCode(), r.body());
        } finally {
            server.destroy();
            server.waitFor(20, TimeUnit.SECONDS);
        }
    }

    /** A server process whose boot module DeployArtifacts fails (an environment that does not exist) logs the error and ends. */
    @Test
    void aFailingBootModuleEndsTheProcess(@TempDir Path dir) throws Exception {
        // ENV_VALUE names an environment that does not exist.
        Process p = startServer(dir, freePort(), "(?m)^ENV_VALUE=.*$", "ENV_VALUE=nosuch");
        try {
            // waitFor returns true only if the process ended within 120 seconds.
            assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the server process is still running");
        } finally {
            // Kills the process if it did not end; a process that has already ended is not
            // affected.
            p.destroyForcibly();
        }
        String out = Files.readString(dir.resolve("log"));
        // Exit code 1, with the log as the failure message.
        assertEquals(1, p.exitValue(), out);
        assertTrue(out.contains("FabricServer ERROR: Fabric server failed to start") && out.contains("Environment 'nosuch' does not exist"), out);
        assertFalse(out.contains("Fabric server started"), out);
    }

    /**
     * Waits until the server process listens at api, then logs in as admin; returns the JWT cookie.
     */
    private static String login(Process server, String api, Path dir) throws Exception {
        // Up to 600 tries 100 ms apart, about 60 seconds, stopping early if the process has died;
        // the login below is attempted either way.
        for (int i = 0; i < 600 && server.isAlive(); i++) {
            try {
                if (TestServer.send(HttpRequest.newBuilder(URI.create(api + "isAlive"))).statusCode() == 200) {
                    break;
                }
            } catch (java.io.IOException e) {
                // not listening yet
            }
            Thread.sleep(100);
        }
        HttpResponse<String> login = TestServer.send(HttpRequest.newBuilder(URI.create(api + "authenticate"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("username=admin&password=admin")));
        // The message supplier reads the log only when the assertion fails.
        assertEquals(200, login.statusCode(), () -> login.body() + Util.rte(() -> Files.readString(dir.resolve("log"))));
        return TestServer.jwtCookie(login);
    }

    private static HttpResponse<String> command(String api, String jwt, String command) throws Exception {
        // The command is sent URL-encoded in the query of fabric-command.
        return TestServer.send(HttpRequest.newBuilder(URI.create(api + "fabric-command?command=" + URLEncoder.encode(command, StandardCharsets.UTF_8)))
                .header("Cookie", jwt));
    }

    private static int freePort() throws java.io.IOException {
        // Port 0 lets the OS pick a free port, and try-with-resources closes the socket so the
        // server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts a server in a JVM of its own on the port, with the repository's config.ini changed by
     * the pairs of (pattern, replacement) and a data folder under dir; its output goes to dir/log.
     */
    private static Process startServer(Path dir, int port, String... replacements) throws Exception {
        Path conf = Files.createDirectories(dir.resolve("config"));
        // Backslashes would act as escapes in a replaceAll replacement string, so a Windows path
        // is written with forward slashes.
        String ini = Files.readString(Path.of("../config/config.ini")).replaceAll("(?m)^WEB_PORT=.*$", "WEB_PORT=" + port)
                .replaceAll("(?m)^DATA_DIR=.*$", "DATA_DIR=" + dir.resolve("data").toString().replace("\\", "/"));
        // The replacements are taken in pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < replacements.length; i += 2) {
            ini = ini.replaceAll(replacements[i], replacements[i + 1]);
        }
        Files.writeString(conf.resolve("config.ini"), ini);
        // The child uses the same java executable as this JVM, with a 256 MB heap.
        List<String> java = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow(), "-Xmx256m"));
        // Passes this JVM's own options on to the child.
        java.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        java.addAll(List.of("-cp", System.getProperty("java.class.path"), FabricServer.class.getName()));
        // stdout and stderr are merged into dir/log, which the tests read.
        ProcessBuilder builder = new ProcessBuilder(java).redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile());
        // FABRIC_HOME is the parent of the working directory, and FABRIC_CONF is the config folder
        // written above.
        builder.environment().put("FABRIC_HOME", Path.of("..").toAbsolutePath().normalize().toString());
        builder.environment().put("FABRIC_CONF", conf.toString());
        return builder.start();
    }
}
