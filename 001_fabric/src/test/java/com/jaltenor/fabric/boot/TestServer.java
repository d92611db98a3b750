package com.jaltenor.fabric.boot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * One server per test JVM, started from the repository's config/config.ini (so the example LU is
 * deployed) with a fresh data folder and a free web port, and small HTTP helpers to call it.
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
                    .replaceAll("(?m)^DATA_DIR=.*$", "DATA_DIR=" + temp.resolve("data").toString().replace("\\", "/"));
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

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
