package com.jaltenor.fabric.boot;

import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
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
        assertEquals("{\"status\":true}", alive.body());
    }

    @Test
    void adminLogsInWithConfiguredPasswordAndWrongPasswordIsRefused() throws Exception {
        HttpResponse<String> ok = TestServer.authenticate("admin", "admin");
        assertEquals(200, ok.statusCode());
        assertTrue(ok.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("jwt=") && c.contains("HttpOnly")));

        assertEquals(401, TestServer.authenticate("admin", "wrong").statusCode());
        assertEquals(401, TestServer.authenticate("nobody", "admin").statusCode());
    }

    @Test
    void protectedEndpointNeedsTheJwt() throws Exception {
        assertEquals(401, TestServer.send(TestServer.request("status")).statusCode());
        String jwt = TestServer.jwtCookie(TestServer.authenticate("admin", "admin"));
        assertEquals(200, TestServer.send(TestServer.request("status").header("Cookie", jwt)).statusCode());
        assertEquals(401, TestServer.send(TestServer.request("status").header("Cookie", jwt + "x")).statusCode());
    }

    /** A server process whose boot module DeployArtifacts fails (an environment that does not exist) logs the error and ends. */
    @Test
    void aFailingBootModuleEndsTheProcess() throws Exception {
        Path temp = Files.createTempDirectory("fabric-boot");
        Path repo = Path.of("..").toAbsolutePath().normalize();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.writeString(Files.createDirectories(temp.resolve("config")).resolve("config.ini"), Files.readString(repo.resolve("config/config.ini"))
                .replaceAll("(?m)^WEB_PORT=.*$", "WEB_PORT=" + port).replaceAll("(?m)^ENV_VALUE=.*$", "ENV_VALUE=nosuch")
                .replaceAll("(?m)^DATA_DIR=.*$", "DATA_DIR=" + temp.resolve("data").toString().replace("\\", "/")));
        Path log = temp.resolve("out.log");
        Process p = new ProcessBuilder(List.of(ProcessHandle.current().info().command().orElseThrow(),
                "--add-exports", "java.base/sun.security.tools.keytool=ALL-UNNAMED", "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED",
                "--add-opens", "java.base/java.util.concurrent=ALL-UNNAMED", "-DFABRIC_HOME=" + repo, "-DFABRIC_CONF=" + temp.resolve("config"),
                "-cp", System.getProperty("java.class.path"), FabricServer.class.getName())).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the server process is still running");
        } finally {
            p.destroyForcibly();
        }
        String out = Files.readString(log);
        assertEquals(1, p.exitValue(), out);
        assertTrue(out.contains("FabricServer ERROR: Fabric server failed to start") && out.contains("Environment 'nosuch' does not exist"), out);
        assertFalse(out.contains("Fabric server started"), out);
    }
}
