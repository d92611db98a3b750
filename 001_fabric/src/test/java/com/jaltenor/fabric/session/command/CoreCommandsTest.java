/*
 * Runs each core command against the started server through its fabric-command endpoint, which
 * takes one command per GET, and its fabric-commands endpoint, which runs several commands on one
 * session, then checks the JSON rows that come back. One admin login before all tests supplies the
 * JWT cookie that every request sends. The helpers fit together this way: rows and fails build the
 * single-command URL, session delegates multi-command runs to TestServer, resultRows unwraps one
 * fabric-commands result, and has scans rows for a column value. Several tests rely on state the
 * shared server already holds, such as the Customer LU, the crm db source and the example
 * environment.
 */
package com.jaltenor.fabric.session.command;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltenor.fabric.boot.TestServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The core commands over HTTP on a started server: one test per command (command text in, rows
 * out; fabric-command runs one command, fabric-commands several on one session), then the task
 * rules (PS lists a running command, KILL stops it).
 */
class CoreCommandsTest {
    private static String jwt;

    @BeforeAll
    static void login() throws Exception {
        HttpResponse<String> r = TestServer.authenticate("admin", "admin");
        assertEquals(200, r.statusCode(), r.body());
        // The cookie extracted from the login response goes verbatim into each later Cookie
        // header.
        jwt = TestServer.jwtCookie(r);
    }

    /**
     * Runs one command with fabric-command; returns its rows (a JSON array of objects).
     */
    private static JsonArray rows(String command) throws Exception {
        // The command text is URL-encoded so spaces, quotes and '=' survive the query string, and
        // Accept asks for a JSON body.
        HttpResponse<String> r = TestServer.send(TestServer.request("fabric-command?command="
                + URLEncoder.encode(command, StandardCharsets.UTF_8)).header("Cookie", jwt).header("Accept", "application/json"));
        assertEquals(200, r.statusCode(), command + " -> " + r.body());
        return JsonParser.parseString(r.body()).getAsJsonArray();
    }

    private static void fails(String command, String message) throws Exception {
        HttpResponse<String> r = TestServer.send(TestServer.request("fabric-command?command="
                + URLEncoder.encode(command, StandardCharsets.UTF_8)).header("Cookie", jwt).header("Accept", "application/json"));
        // Both conditions must hold: an error status of 400 or above and the expected text in the
        // body; the failure message shows the command, status and body.
        assertTrue(r.statusCode() >= 400 && r.body().contains(message), command + " -> " + r.statusCode() + " " + r.body());
    }

    /**
     * Runs the commands on one session with fabric-commands; returns the results array.
     */
    private static JsonArray session(String... commands) throws Exception {
        return TestServer.session(jwt, commands);
    }

    /**
     * The rows of one fabric-commands result, failing with its error message if it has one.
     */
    private static JsonArray resultRows(JsonElement result) {
        JsonObject o = result.getAsJsonObject();
        // The message is built by a supplier, so get("error") is evaluated only when the error key
        // is present and cannot throw on a successful result.
        assertFalse(o.has("error"), () -> o.get("error").getAsJsonObject().get("message").getAsString());
        return o.getAsJsonObject("resultSet").getAsJsonArray("rows");
    }

    private static boolean has(JsonArray rows, String column, String value) {
        for (JsonElement row : rows) {
            JsonElement v = row.getAsJsonObject().get(column);
            // A missing column or a JSON null is skipped rather than matched, and values are
            // compared as strings, so numeric cells match their textual form.
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void set() throws Exception {
        assertTrue(has(rows("set"), "key", "USERNAME"));
        // The three commands share one session, so the SYNC option turned off by the first is what
        // the second reads back.
        JsonArray r = session("set sync off", "SET SYNC", "set");
        assertEquals(1, r.get(0).getAsJsonObject().get("rowsAffected").getAsInt());
        // fabric-commands rows are arrays of cells rather than objects, so the value is taken by
        // position: first row, first cell.
        assertEquals("off", resultRows(r.get(1)).get(0).getAsJsonArray().get(0).getAsString());
        fails("set no_such_option=1", "is neither a session option nor a global");
    }

    @Test
    void release() throws Exception {
        // RELEASE answers an update count of 0 rather than rows.
        assertEquals(0, session("release").get(0).getAsJsonObject().get("rowsAffected").getAsInt());
    }

    @Test
    void help() throws Exception {
        JsonArray topics = rows("help");
        assertTrue(has(topics, "Topic", "kill") && has(topics, "Topic", "k2profiler"), topics.toString());
        // Subjects are matched regardless of case: "HELP kill" and "help K2PROFILER" both find
        // their topic.
        assertTrue(rows("HELP kill").toString().contains("KILL <node_id> <task_id>"));
        assertTrue(rows("help K2PROFILER").toString().contains("K2PROFILER START"));
        fails("help nothing", "No help for this subject");
    }

    @Test
    void list() throws Exception {
        assertTrue(has(rows("list lut"), "LU_NAME", "Customer"));
        assertTrue(has(rows("LIST CONFIG key_filter=POLL_INTERVAL_MS"), "Key", "POLL_INTERVAL_MS"));
        assertTrue(has(rows("list users"), "user", "admin"));
        assertTrue(has(rows("list envs"), "Environments", "example"));
        assertTrue(has(rows("list methods"), "name", "ALL"));
        assertTrue(has(rows("list db_sources"), "DB SOURCE", "crm"));
        // These two only need to answer 200, since their rows depend on what the server holds.
        rows("list instances LU_NAME=Customer");
        rows("list config_overrides");
        fails("list nothing", "is not a valid LIST_TYPE");
    }

    @Test
    void describe() throws Exception {
        assertTrue(has(rows("describe schema"), "schema", "Customer"));
        assertTrue(has(rows("DESCRIBE SCHEMA Customer"), "table", "orders"));
        assertTrue(has(rows("describe table Customer.customer"), "column", "customer_id"));
        // Quoted schema and table identifiers resolve to the same table as the unquoted form
        // above.
        assertTrue(has(rows("describe table \"Customer\".\"customer\""), "column", "customer_id"));
        fails("describe table nosuch", "No table nosuch");
    }

    @Test
    void trace() throws Exception {
        // The trace records fabricCommand operations with TIME resources, so the following
        // commands add messages to it; the status check then expects at least two.
        rows("trace coretest 'operations=fabricCommand;resources=TIME'");
        rows("time");
        JsonArray status = rows("trace status coretest");
        assertTrue(status.get(0).getAsJsonObject().get("live").getAsBoolean());
        assertTrue(status.get(0).getAsJsonObject().get("messages").getAsLong() >= 2, status.toString());
        // TRACE OFF leaves the trace listed but not live; only TRACE REMOVE makes the status come
        // back empty.
        assertFalse(rows("trace off coretest").get(0).getAsJsonObject().get("live").getAsBoolean());
        rows("trace remove coretest");
        assertEquals(0, rows("trace status coretest").size());
        // a session-scoped trace stays listed after its session closed, until it is removed
        rows("trace coresession scope=session");
        rows("trace remove coresession");
        assertTrue(has(rows("trace ops"), "operations", "fabricCommand"));
        // The parameter string is checked key by key, so an unknown key fails the whole command.
        fails("trace bad 'nope=1'", "Unknown trace parameter");
    }

    @Test
    void time() throws Exception {
        JsonObject row = rows("time").get(0).getAsJsonObject();
        assertTrue(row.has("node_utc_time") && row.has("internalDb_delta_ms"), row.toString());
    }

    @Test
    void version() throws Exception {
        assertTrue(has(rows("version"), "Resource", "Java"));
        assertTrue(has(rows("version details"), "Resource", "Customer"));
        assertTrue(has(rows("version fips"), "Check", "FIPS provider"));
        fails("version nonsense", "nonsense is not supported");
    }

    @Test
    void clusterId() throws Exception {
        assertTrue(rows("cluster_id").get(0).getAsJsonObject().has("cluster_id"));
    }

    @Test
    void clusterStatus() throws Exception {
        assertTrue(has(rows("cluster_status"), "status", "ALIVE"));
    }

    @Test
    void memoryUsage() throws Exception {
        assertTrue(has(rows("memory_usage"), "step", "jvm (MB)"));
    }

    @Test
    void setGlobal() throws Exception {
        // Selects the example environment first so the overrides below apply to the environment
        // other test classes expect.
        session("set_global environment='example'");
        // The override map keys a value by section and key; the SET_GLOBAL answer shows
        // "jobs.POLL_INTERVAL_MS" while LIST CONFIG_OVERRIDES shows just "POLL_INTERVAL_MS".
        JsonArray r = rows("set_global config_overrides_add='{\"jobs.POLL_INTERVAL_MS\":\"500\"}'");
        assertTrue(has(r, "Key", "jobs.POLL_INTERVAL_MS"), r.toString());
        assertTrue(has(rows("list config_overrides"), "Key", "POLL_INTERVAL_MS"));
        // Removal takes the same JSON shape, with the values ignored here and left empty.
        rows("set_global config_overrides_remove='{\"jobs.POLL_INTERVAL_MS\":\"\"}'");
        assertFalse(has(rows("list config_overrides"), "Key", "POLL_INTERVAL_MS"));
        fails("set_global global 'Customer.NO_SUCH_GLOBAL=1'", "NO_SUCH_GLOBAL");
    }

    @Test
    void profiler() throws Exception {
        // The profiler outlives the session that started it, which is why the next start on a new
        // request is refused.
        session("profiler start type=sampling duration=30");
        fails("profiler start", "Profiler has started already");
        String snapshot = rows("k2profiler snapshot type=cpu").get(0).getAsJsonObject().get("Snapshot").getAsString();
        assertTrue(Files.size(Path.of(snapshot)) > 0, snapshot);
        // Removes the snapshot file so repeated runs leave nothing behind; after this snapshot, a
        // further PROFILER SNAPSHOT is refused as not running.
        Files.delete(Path.of(snapshot));
        fails("profiler snapshot", "Profiler has stopped or isn't yet started");
    }

    @Test
    void debug() throws Exception {
        // Results are indexed by command: 0 start, 1 data, 2 probes, 3 the flow run, 4 the
        // messages, 5 close.
        JsonArray r = session("debug start", "debug data customerOrders", "debug probes",
                "broadway Customer.customerOrders customer_id=1", "debug msgs 1000", "debug close");
        assertTrue(resultRows(r.get(2)).toString().contains("\"DATA\""), r.toString());
        // the flow run reports its stage with the flow's inputs, then the actor with its own
        String msgs = resultRows(r.get(4)).toString();
        // startsWith pins the order of the first two messages, while contains only requires the
        // later Read.Orders message to appear somewhere in the list.
        assertTrue(msgs.startsWith("[[{\"customer_id\":\"1\"},\"customerOrders\",\"Read\",\"DATA\",null],[{\"interface\":\"crm\"")
                && msgs.contains("\"customerOrders\",\"Read.Orders\",\"DATA\""), msgs);
        // DEBUG CLOSE answers an update count of 1 for the debug session it closed.
        assertEquals(1, r.get(5).getAsJsonObject().get("rowsAffected").getAsInt());
        // A new request carries no debug scope, so probes are refused.
        fails("debug probes", "Can not Debug without DEBUG_GUID on scope");
    }

    @Test
    void plainSql() throws Exception {
        // Plain SQL passes through, and the alias becomes the JSON key.
        assertEquals(42, rows("select 40 + 2 as x").get(0).getAsJsonObject().get("x").getAsInt());
        JsonArray r = session("select 1 as a union all select 2");
        assertEquals(2, resultRows(r.get(0)).size());
    }

    @Test
    void autoMdbScope() throws Exception {
        // With AUTO_MDB_SCOPE on, Fabric commands can stand as subqueries: index 1 selects from
        // LIST LUT and index 2 filters LIST CONFIG down to one row.
        JsonArray r = session("set AUTO_MDB_SCOPE=true", "SELECT * FROM (list lut)", "select Key from (list config) where Section = 'jobs' and Key = 'POLL_INTERVAL_MS'");
        assertTrue(resultRows(r.get(1)).toString().contains("Customer"), r.toString());
        assertEquals(1, resultRows(r.get(2)).size(), r.toString());
    }

    @Test
    void resultsRowsUpdateCountsErrorsAndRowCaps() throws Exception {
        // Produces 12000 rows, more than either cap checked below.
        String many = "WITH RECURSIVE c(x) AS (SELECT 1 UNION ALL SELECT x+1 FROM c WHERE x<12000) SELECT x FROM c";
        // A single fabric-command answer is cut at 1000 rows.
        assertEquals(1000, rows(many).size());
        // Expected results: SET counts 1, the big query is capped at 10000 rows with
        // maxRowsReached, the unknown command yields an error with its stack trace, and TIME never
        // runs, giving 3 results.
        JsonArray r = session("set sync on", many, "no_such_command", "time");
        assertEquals(1, r.get(0).getAsJsonObject().get("rowsAffected").getAsInt());
        JsonObject capped = r.get(1).getAsJsonObject().getAsJsonObject("resultSet");
        assertEquals(10000, capped.getAsJsonArray("rows").size());
        assertTrue(capped.get("maxRowsReached").getAsBoolean());
        JsonObject error = r.get(2).getAsJsonObject().getAsJsonObject("error");
        assertTrue(error.get("message").getAsString().contains("no_such_command") && error.has("stacktrace"), error.toString());
        assertEquals(3, r.size(), "the commands after an error do not run");
    }

    @Test
    void psListsARunningCommandAndKillStopsIt() throws Exception {
        long start = System.currentTimeMillis();
        // The session runs on another thread because its DEBUG MSG command blocks for a long wait,
        // leaving this thread free to find and kill it.
        CompletableFuture<JsonArray> running = CompletableFuture.supplyAsync(() -> {
            try {
                return session("debug start", "debug msg 60000");
            } catch (Exception e) {
                // supplyAsync takes a Supplier, which cannot throw checked exceptions, so they are
                // rethrown unchecked and surface through get below.
                throw new IllegalStateException(e);
            }
        });
        String task = null;
        // Polls PS at most 100 times, 100 ms apart (about 10 s), until the command shows up; if
        // several rows match, the last one's task wins.
        for (int i = 0; i < 100 && task == null; i++) {
            for (JsonElement row : rows("ps find='debug msg 60000'")) {
                task = row.getAsJsonObject().get("task").getAsString();
            }
            Thread.sleep(100);
        }
        assertTrue(task != null, "ps lists the running command");
        assertTrue(has(rows("ps"), "task", task));
        // KILL LOCAL answers 1 for the task it stopped.
        assertEquals(1, session("kill local " + task).get(0).getAsJsonObject().get("rowsAffected").getAsInt());
        // Waits up to 20 s for the killed session; the overall 30 s bound shows the long wait did
        // not run to its end.
        JsonArray r = running.get(20, TimeUnit.SECONDS);
        assertTrue(System.currentTimeMillis() - start < 30_000);
        // The killed command's own result, at index 1, carries an error.
        assertTrue(r.get(1).getAsJsonObject().has("error"), r.toString());
        assertFalse(has(rows("ps"), "task", task));
        // Killing the same task again finds nothing and answers 0.
        assertEquals(0, session("kill local " + task).get(0).getAsJsonObject().get("rowsAffected").getAsInt());
        fails("kill", "expected <NODE_ID>");
    }
}
