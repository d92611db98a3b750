/*
 * Checks commands whose effect depends on the session that runs them, through HTTP and through the
 * in-process JDBC provider. Setup deploys SessionTest from the example lu.xml with a REGION global
 * of north added, and teardown drops it so the shared server is left without it. withParams sends
 * several commands as one fabric-command with params bound to the ? placeholders in order, while
 * the other tests go through TestServer.ok and TestServer.session. The breakpoint test needs two
 * sessions at once: a JDBC statement acting as debugger, and an HTTP flow run on another thread.
 */
package com.jaltenor.fabric.session.command;

import com.google.gson.JsonArray;
import com.jaltenor.fabric.boot.TestServer;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.jdbcex.common.ConnectionProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static com.jaltenor.fabric.boot.TestServer.ok;
import static com.jaltenor.fabric.boot.TestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Session commands over HTTP and the JDBC session, on the example's flows and on an LU of this
 * test (SessionTest: the example's lu.xml with a global REGION): a DEBUG breakpoint in a flow run, CQL,
 * SET_GLOBAL, SET OUTPUT with GET, statement parameters (with the proxy and async modes) and the
 * SET listing.
 */
class SessionCommandsTest {
    /**
     * Resolved against the working directory of the test run.
     */
    private static final Path EXAMPLE = Path.of("../example/Customer");
    private static final Path JAR = Path.of("target/artifacts/Customer/ludb.jar").toAbsolutePath();
    @TempDir
    static Path dir;
    private static String jwt;

    @BeforeAll
    static void setUp() throws Exception {
        jwt = TestServer.jwtCookie(TestServer.authenticate("admin", "admin"));
        // The global goes in just before the closing LogicalUnit tag.
        Path zip = TestServer.luPackage(dir.resolve("shop.zip"),
                Files.readString(EXAMPLE.resolve("lu.xml")).replace("</LogicalUnit>", "<Global name=\"REGION\" value=\"north\"/></LogicalUnit>"), Map.of());
        ok(jwt, "deploy SessionTest with jar '" + JAR + "' zip_file '" + zip + "'");
    }

    @AfterAll
    static void tearDown() throws Exception {
        ok(jwt, "drop lutype SessionTest");
    }

    /**
     * Runs the commands (lines of one fabric-command) with the parameters; returns the body.
     */
    private static String withParams(String commands, String... params) throws Exception {
        // Each value is added as its own params query parameter, in the order the placeholders
        // appear across the command lines.
        StringBuilder q = new StringBuilder("fabric-command?command=" + URLEncoder.encode(commands, StandardCharsets.UTF_8));
        for (String p : params) {
            q.append("&params=").append(URLEncoder.encode(p, StandardCharsets.UTF_8));
        }
        HttpResponse<String> r = TestServer.send(TestServer.request(q.toString()).header("Cookie", jwt));
        assertEquals(200, r.statusCode(), commands + " -> " + r.body());
        // Returns the raw body so callers can compare it as exact JSON text.
        return r.body();
    }

    @Test
    void debugBreakpointHoldsAFlowRunUntilResumed() throws Exception {
        // The in-process provider is taken from the server context under the name fabricSession.
        ConnectionProvider provider = (ConnectionProvider) TestServer.get().context().get("fabricSession");
        // No URIs are given; the credentials go in a mutable map.
        try (Connection c = provider.get(new URI[0], new HashMap<>(Map.of("user", "admin", "password", "admin")));
             Statement debugger = c.createStatement()) {
            // The debug session belongs to this JDBC statement, so the breakpoint and the messages
            // below are its own.
            debugger.execute("debug start");
            try {
                debugger.execute("debug break customerOrders Read.Orders");
                // The flow run is sent over HTTP on another thread because it blocks at the
                // breakpoint; Util.rte rethrows checked exceptions unchecked.
                CompletableFuture<String> run = CompletableFuture.supplyAsync(() -> Util.rte(() -> ok(jwt, "broadway Customer.customerOrders customer_id=2")));
                ResultSet m = debugger.executeQuery("debug msg 20000");
                assertTrue(m.next(), "the flow run came to the breakpoint");
                assertEquals("customerOrders Read.Orders BREAKPOINT", m.getString("Id") + " " + m.getString("SubId") + " " + m.getString("Type"));
                // While paused at the breakpoint, the HTTP flow run has not answered.
                assertFalse(run.isDone());
                // Resuming needs the PauseID from the breakpoint message.
                debugger.execute("debug resume " + m.getLong("PauseID"));
                // Customer 2's orders in the example data include order_id 20.
                assertTrue(run.get(20, TimeUnit.SECONDS).contains("\"order_id\":20"));
            } finally {
                // Closes the debug session even when an assertion fails, so no breakpoint is left
                // holding flow runs.
                debugger.execute("debug close");
            }
        }
    }

    @Test
    void cqlStatementsWithoutRowsAnswerTheRowsAffected() throws Exception {
        // The table is qualified with the cluster's keyspace.
        String t = ClusterUtil.getCdbmsKeyspace() + ".cql_rows";
        JsonArray r = TestServer.session(jwt, "cql create table " + t + " (a int)", "cql insert into " + t + " values (1), (2)",
                "cql select count(*) from " + t, "cql drop table " + t);
        // TestServer.rows renders the count as the text "2".
        assertEquals("2", rows(r.get(2)), r.toString());
        assertEquals(2, r.get(1).getAsJsonObject().get("rowsAffected").getAsInt());
        // DROP returns no rows either, yet its result still carries rowsAffected.
        assertTrue(r.get(3).getAsJsonObject().has("rowsAffected"), r.toString());
    }

    @Test
    void setGlobalHoldsAtOnce() throws Exception {
        // Naming the global without a value clears the override, so the second read gives the
        // deployed north again.
        JsonArray r = TestServer.session(jwt, "set_global global 'SessionTest.REGION=south'", "set SessionTest.REGION",
                "set_global global 'SessionTest.REGION'", "set SessionTest.REGION");
        assertEquals("south", rows(r.get(1)));
        assertEquals("north", rows(r.get(3)));
    }

    @Test
    void setListsAGlobalSetOnTheSessionOnce() throws Exception {
        String all = rows(TestServer.session(jwt, "set SessionTest.REGION=east", "set").get(1));
        // Counts occurrences by splitting: one "SESSIONTEST.REGION|" yields 2 pieces, so 2 - 1 =
        // 1; upper-casing makes the match case-blind.
        assertEquals(1, all.toUpperCase().split("SESSIONTEST\\.REGION\\|").length - 1, all);
        assertTrue(all.toUpperCase().contains("SESSIONTEST.REGION|EAST"), all);
    }

    @Test
    void setOutputWritesTheQueriesOfASessionThatGets() throws Exception {
        Path out = dir.resolve("orders.csv");
        // OUTPUT applies to queries after GET on this session; index 2 is the select.
        JsonArray r = TestServer.session(jwt, "set OUTPUT file_name='" + out + "'", "get SessionTest.1", "select order_id from orders order by order_id");
        rows(r.get(1));
        // With output redirected, the query answers a count of 2 instead of rows.
        assertEquals(2, r.get(2).getAsJsonObject().get("rowsAffected").getAsInt(), r.toString());
        // The file holds a header line and then one line per row: order_id, 10, 11.
        assertEquals("order_id 10 11", String.join(" ", Files.readAllLines(out)));
    }

    @Test
    void statementParameters() throws Exception {
        // a Fabric command and a query, each with its parameter
        assertEquals("[{\"n\":1}]", withParams("get SessionTest.?;\nselect count(*) as n from orders where order_id > ?", "1", "10"));
        // an async write: a delta with its parameters
        withParams("set ASYNC_TRX=true;\nbegin;\nget SessionTest.2;\nupdate SessionTest.customer set first_name=? where customer_id=?;\ncommit", "Zoe", "2");
        // The parameters appear in the delta as a JSON array, escaped twice in the output.
        assertTrue(ok(jwt, "show_delta SessionTest.2").contains("[\\\"Zoe\\\",\\\"2\\\"]"));
        // the db interface proxy left with SET DB_PROXY off, which takes no parameter
        String proxy = "{\"globalproperties.ENABLE_DB_INTERFACE_PROXY\":\"true\"}";
        // The proxy needs this override, which finally removes again.
        ok(jwt, "set_global config_overrides_add='" + proxy + "'");
        try {
            // The only value "1" binds to the last select, because the count runs through the
            // proxy and SET DB_PROXY off takes none.
            assertEquals("[{\"one\":\"1\"}]", withParams("set DB_PROXY=crm;\nselect count(*) as n from customer;\nset DB_PROXY off;\nselect ? as one", "1"));
            // fabric-commands binds a command's params as given: a proxy SET drops them
            String body = "{\"commands\":[{\"command\":\"set DB_PROXY=crm\"},{\"command\":\"set DB_PROXY off\",\"params\":[1]},{\"command\":\"list lut\"}]}";
            HttpResponse<String> r = TestServer.send(TestServer.request("fabric-commands").header("Cookie", jwt).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body)));
            assertTrue(r.body().contains("SessionTest") && !r.body().contains("\"error\""), r.body());
        } finally {
            ok(jwt, "set_global config_overrides_remove='" + proxy + "'");
        }
    }
}
