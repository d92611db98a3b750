package com.jaltenor.fabric.boot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltenor.fabric.common.Util;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One server per test JVM, started from the repository's config/config.ini (so the example LU is
 * deployed) with a fresh data folder, a free web port and auditing on, and small HTTP helpers to call it.
 */
public final class TestServer {
    private static FabricServer server;
    private static int port;

    private TestServer() {
    }

    public static synchronized FabricServer get() throws Exception {
        if (server == null) {
            Path repo = Path.of("..").toAbsolutePath().normalize();
            Path temp = Files.createTempDirectory("fabric-test");
            Path conf = Files.createDirectories(temp.resolve("config"));
            port = freePort();
            String ini = Files.readString(repo.resolve("config/config.ini"))
                    .replaceAll("(?m)^WEB_PORT=.*$", "WEB_PORT=" + port)
                    .replaceAll("(?m)^DATA_DIR=.*$", "DATA_DIR=" + temp.resolve("data").toString().replace("\\", "/"))
                    .replaceAll("(?m)^AUDIT=.*$", "AUDIT=ON");
            Files.writeString(conf.resolve("config.ini"), ini);
            System.setProperty("FABRIC_HOME", repo.toString());
            System.setProperty("ROOTDIR", repo.resolve("001_fabric/src/main").toString());
            System.setProperty("FABRIC_CONF", conf.toString());
            server = new FabricServer();
            server.start();
        }
        return server;
    }

    public static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpRequest.Builder request(String path) throws Exception {
        get();
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/" + path));
    }

    /**
     * POST authenticate with the user's form credentials.
     */
    public static HttpResponse<String> authenticate(String user, String password) throws Exception {
        return send(request("authenticate").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=" + user + "&password=" + password)));
    }

    /**
     * The "jwt=..." cookie a successful authenticate sets.
     */
    public static String jwtCookie(HttpResponse<String> authenticated) {
        return authenticated.headers().allValues("Set-Cookie").stream()
                .filter(c -> c.startsWith("jwt=")).findFirst().orElseThrow().split(";")[0];
    }

    /**
     * Runs the commands in order on one session with fabric-commands; returns the "results" array
     * (each a resultSet, an update count or an error, up to the first error).
     */
    public static JsonArray session(String cookie, String... commands) throws Exception {
        JsonArray list = new JsonArray();
        for (String c : commands) {
            JsonObject o = new JsonObject();
            o.addProperty("command", c);
            list.add(o);
        }
        JsonObject body = new JsonObject();
        body.add("commands", list);
        HttpResponse<String> r = send(request("fabric-commands").header("Cookie", cookie)
                .header("Accept", "application/json").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        if (r.statusCode() != 200) {
            throw new AssertionError("fabric-commands answered " + r.statusCode() + ": " + r.body());
        }
        return JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonArray("results");
    }

    /**
     * Runs one command with fabric-command.
     */
    public static HttpResponse<String> command(String cookie, String command) throws Exception {
        return send(request("fabric-command?command=" + URLEncoder.encode(command, StandardCharsets.UTF_8)).header("Cookie", cookie));
    }

    /**
     * Runs the command and asserts it succeeded; returns the body.
     */
    public static String ok(String cookie, String command) throws Exception {
        HttpResponse<String> r = command(cookie, command);
        assertEquals(200, r.statusCode(), command + " -> " + r.body());
        return r.body();
    }

    /**
     * Runs the command and asserts it failed with the message; returns the body.
     */
    public static String fails(String cookie, String command, String message) throws Exception {
        HttpResponse<String> r = command(cookie, command);
        assertTrue(r.statusCode() >= 400 && r.body().contains(message), command + " -> " + r.statusCode() + " " + r.body());
        return r.body();
    }

    /**
     * The rows of a session result as text (values joined by '|', rows by ';'), failing on its error.
     */
    public static String rows(JsonElement result) {
        JsonObject o = result.getAsJsonObject();
        assertFalse(o.has("error"), () -> o.getAsJsonObject("error").get("message").getAsString());
        StringBuilder sb = new StringBuilder();
        if (o.has("resultSet")) {
            for (JsonElement row : o.getAsJsonObject("resultSet").getAsJsonArray("rows")) {
                sb.append(sb.isEmpty() ? "" : ";");
                JsonArray values = row.getAsJsonArray();
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "" : "|").append(values.get(i).isJsonNull() ? "null" : values.get(i).getAsString());
                }
            }
        }
        return sb.toString();
    }

    /**
     * The error message of the last session result, failing when it has none.
     */
    public static String error(JsonArray results) {
        JsonObject last = results.get(results.size() - 1).getAsJsonObject();
        assertTrue(last.has("error"), results.toString());
        return last.getAsJsonObject("error").get("message").getAsString();
    }

    /**
     * Runs a SQL script on the SQLite file: its statements split on ';', lines starting with -- left out.
     */
    public static void sqlite(Path db, String script) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
            for (String statement : script.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!statement.isBlank()) {
                    s.execute(statement);
                }
            }
        }
    }

    /**
     * Waits up to 15 s for the condition, checking it every 200 ms.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Util.sleep(200);
        }
    }

    /**
     * Writes an LU package at zip: the example's project.xml, the lu.xml and the other files (name to
     * text, in the map's order); returns zip.
     */
    public static Path luPackage(Path zip, String luXml, Map<String, String> files) throws IOException {
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("project.xml"));
            z.write(Files.readAllBytes(Path.of("../example/Customer/project.xml")));
            z.putNextEntry(new ZipEntry("lu.xml"));
            z.write(luXml.getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, String> f : files.entrySet()) {
                z.putNextEntry(new ZipEntry(f.getKey()));
                z.write(f.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
