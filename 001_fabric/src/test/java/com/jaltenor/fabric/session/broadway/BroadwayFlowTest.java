/*
 * Runs flow files written into one temporary folder in two ways: directly through a Broadway
 * instance on a FabricSession from the shared TestServer, and over HTTP as fabric-command requests
 * against the LU BwTest deployed from the same files. setUp builds a SQLite source database with
 * three customers and writes five flows whose DbCommand actors point at it. It then opens the
 * session, packages the flows with the example lu.xml plus a MIN_ID global, and deploys. All
 * static state is shared, so every test relies on setUp having written the flows and deployed the
 * LU, and tests that add flows write them into the same folder. Recovery tests go through
 * FlowBuilder and FlowRecovery, whose read(id) exposes a tries count for a recovery id.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.broadway.exception.BroadwayException;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.jobs.BroadwayJob;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.session.FabricIoSessionProvider;
import com.jaltenor.fabric.boot.TestServer;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.jdbcex.common.ConnectionProvider;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.broadway.execution.BroadwayExecution;
import com.jaltenor.fabric.session.broadway.flow.FlowBuilder;
import com.jaltenor.fabric.session.broadway.flow.FlowRecovery;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The flow engine stand-in running flows of built-in and Fabric actors on a Fabric session, flow
 * recovery through the system DB, the BROADWAY and LIST BF commands over HTTP on an LU (BwTest:
 * the example's lu.xml and jar with this test's flows), and the engine's rules.
 */
class BroadwayFlowTest {
    /**
     * The example LU folder, resolved from the working directory; its lu.xml is the base of the
     * deployed package.
     */
    private static final Path EXAMPLE = Path.of("../example/Customer");
    private static final Path JAR = Path.of("target/artifacts/Customer/ludb.jar").toAbsolutePath();
    /**
     * JWT cookie sent on every HTTP command; set once in setUp.
     */
    private static String jwt;
    private static Path dir;
    private static String db;
    private static Connection connection;
    private static FabricSession session;
    private static Broadway broadway;

    @BeforeAll
    static void setUp() throws Exception {
        dir = Files.createTempDirectory("flows");
        // A file database in the temporary folder; the flows embed this URL as their DbCommand
        // interface through formatted.
        db = "jdbc:sqlite:" + dir.resolve("src.db");
        try (Connection c = DriverManager.getConnection(db); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE customer (id INTEGER PRIMARY KEY, name TEXT, city TEXT)");
            s.execute("INSERT INTO customer VALUES (1, 'Ann', 'Rome'), (2, 'Bob', 'Rome'), (3, 'Cy', 'Oslo')");
        }
        // byCity: PopulationArgs turns the city argument into parent rows and Q selects that
        // city's customers. The last stage builds CSV from Q's rows, runs the inner flow twice
        // with x=21 and reports the recovery attempt.
        flow("byCity", """
                {"stages": [
                  {"name": "Args", "actors": [{"name": "Pop", "type": "PopulationArgs", "inputs": {"city": {"link": "flowArgs.city"}}}]},
                  {"name": "Read", "actors": [{"name": "Q", "type": "DbCommand", "inputs": {"interface": "%s",
                     "sql": "SELECT id, name FROM customer WHERE city = ? ORDER BY id", "params": [{"link": "flowArgs.city"}]}}]},
                  {"name": "Out", "actors": [{"name": "Csv", "type": "CsvBuilder", "inputs": {"maps": {"link": "Q.result"}}},
                     {"name": "Inner", "type": "InnerFlowAsync", "inputs": {"flowName": "twice", "x": 21}},
                     {"name": "Recovery", "type": "RecoveryInfo"}]}],
                 "outputs": {"csv": "Csv.csv", "rows": "Pop.parent_rows", "y": "Inner.y", "attempt": "Recovery.attempt"}}""".formatted(db));
        // twice doubles its argument in SQL, so x=21 gives y=42.
        flow("twice", """
                {"stages": [{"name": "s", "actors": [{"name": "K", "type": "DbCommand", "inputs": {"interface": "%s",
                   "sql": "SELECT ? * 2 AS y", "params": [{"link": "flowArgs.x"}]}}]}], "outputs": {"y": "K.result.y"}}""".formatted(db));
        // count: the Count stage is a recovery point, and Check counts rows of whatever table
        // flowArgs.table names through ${table}. An unknown table therefore fails after the
        // recovery point has passed.
        flow("count", """
                {"stages": [
                  {"name": "Count", "recoveryPoint": true, "actors": [{"name": "All", "type": "DbCommand", "inputs": {"interface": "%s", "sql": "SELECT COUNT(*) AS n FROM customer"}}]},
                  {"name": "Check", "actors": [{"name": "Rows", "type": "DbCommand", "inputs": {"interface": "%s", "sql": "SELECT COUNT(*) AS n FROM ${table}", "table": {"link": "flowArgs.table"}}},
                     {"name": "Recovery", "type": "RecoveryInfo"}]}],
                 "outputs": {"all": "All.result.n", "rows": "Rows.result.n", "attempt": "Recovery.attempt", "recovered": "Recovery.recovered"}}""".formatted(db, db));
        // customers: one output holding Q's result rows, used by the HTTP result-structure test.
        flow("customers", """
                {"stages": [{"name": "Read", "actors": [{"name": "Q", "type": "DbCommand", "inputs": {"interface": "%s",
                   "sql": "SELECT id, name FROM customer WHERE city = ? ORDER BY id", "params": [{"link": "flowArgs.city"}]}}]}],
                 "outputs": {"customers": "Q.result"}}""".formatted(db));
        // source: reads the LU's crm interface, filters on the LU global MIN_ID and receives Args'
        // parent rows built from flowArgs.id.
        flow("source", """
                {"stages": [{"name": "Args", "actors": [{"name": "Args", "type": "PopulationArgs", "inputs": {"customer_id": {"link": "flowArgs.id"}}}]},
                  {"name": "Read", "actors": [{"name": "Q", "type": "SourceDbQuery", "inputs": {"interface": "crm", "size": 2,
                     "sql": "SELECT order_id, status FROM orders WHERE order_id >= ${MIN_ID} ORDER BY order_id", "parent_rows": {"link": "Args.parent_rows"}}}]}],
                 "outputs": {"rows": "Q.result"}}""");
        broadway = new Broadway(dir);
        // The server context supplies the session's ConnectionProvider; unwrapping the admin
        // connection gives the FabricSession used by the direct tests.
        ConnectionProvider provider = (ConnectionProvider) TestServer.get().context().get("fabricSession");
        connection = provider.get(new URI[0], new HashMap<>(Map.of("user", "admin", "password", "admin")));
        session = connection.unwrap(FabricSession.class);

        Map<String, String> flows = new LinkedHashMap<>();
        // Each flow file goes into the package under broadway/ so the deployed LU can run it by
        // name.
        for (String f : List.of("byCity.flow", "twice.flow", "count.flow", "customers.flow", "source.flow")) {
            flows.put("broadway/" + f, Files.readString(dir.resolve(f)));
        }
        // A Global MIN_ID of 11 is inserted before the closing LogicalUnit tag; the source flow's
        // ${MIN_ID} reads it.
        Path zip = TestServer.luPackage(dir.resolve("bw.zip"),
                Files.readString(EXAMPLE.resolve("lu.xml")).replace("</LogicalUnit>", "<Global name=\"MIN_ID\" value=\"11\"/></LogicalUnit>"), flows);
        jwt = TestServer.jwtCookie(TestServer.authenticate("admin", "admin"));
        // Every HTTP test addresses the LU by the name BwTest given here.
        command("deploy BwTest with jar '" + JAR + "' zip_file '" + zip + "'");
    }

    /**
     * Sends one URL-encoded command with the cookie, asserts status 200 with the command and body
     * in the message, and returns the body. Tests that expect an error body send the request
     * themselves instead.
     */
    private static String command(String command) throws Exception {
        HttpResponse<String> r = TestServer.send(TestServer.request("fabric-command?command=" + URLEncoder.encode(command, StandardCharsets.UTF_8)).header("Cookie", jwt));
        assertEquals(200, r.statusCode(), command + " -> " + r.body());
        return r.body();
    }

    @AfterAll
    static void tearDown() throws Exception {
        connection.close();
    }

    /**
     * Writes name.flow into the shared folder, where a later createFlow(name) finds it.
     */
    private static void flow(String name, String json) throws Exception {
        Files.writeString(dir.resolve(name + ".flow"), json);
    }

    /**
     * Takes the first element of a rows value; the count flow's "all" output [3] gives 3.
     */
    private static Object first(Object rows) {
        return ParamConvertor.toIterable(rows).iterator().next();
    }

    /** An LU type whose flows are the test's folder. */
    private static LUType lu() {
        // The flow lookup and recovery of this LU type delegate to the test's Broadway through
        // Util.rte; the recovery test hands this type to FlowBuilder.
        return new LUType("T", 1) {
            @Override
            public Broadway.Flow broadwayFlow(String flowName) {
                return com.jaltenor.fabric.common.Util.rte(() -> broadway.createFlow(flowName));
            }

            @Override
            public Broadway.Flow recoverBroadwayFlow(String state) {
                return com.jaltenor.fabric.common.Util.rte(() -> broadway.recoverFlow(state));
            }
        };
    }

    @Test
    void flowRunsBuiltInAndFabricActorsInStageOrder() throws Exception {
        try (Broadway.Flow flow = broadway.createFlow("byCity")) {
            // The IO session provider lets the Fabric actors in the flow run on the test's
            // session.
            FabricIoSessionProvider io = new FabricIoSessionProvider(session, new BroadwayExecution());
            Data out = flow.act(Data.from("city", "Rome"), () -> io);
            // The CSV header comes from the selected column names, and only the two Rome customers
            // appear.
            assertEquals("id,name\n1,Ann\n2,Bob\n", out.string("csv"));
            assertEquals(Map.of("city", "Rome"), first(out.get("rows")));
            // y comes from the inner flow twice: 21 * 2 = 42.
            assertEquals(42L, ParamConvertor.toInteger(first(out.get("y"))));
            assertEquals(1L, out.integer("attempt"));
            // city feeds both Pop and Q, but the model lists it as a single distinct input.
            assertEquals(List.of("city"), flow.model().inputs().map(c -> c.left().name()).distinct().toList());
        }
    }

    @Test
    void failedRunResumesFromItsRecoveryPointUntilMaxTries() throws Exception {
        // A random id keeps this recovery record apart from any other.
        String id = UUID.randomUUID().toString();
        // The first run allows three retries and fails in Check on the missing table, after the
        // Count recovery point, leaving a record with 0 tries.
        FlowBuilder.FlowDetails first = new FlowBuilder(session, lu(), "count", new FabricIoSessionProvider(session, new BroadwayExecution()))
                .withRecoveryId(id).withMaxRetries(3).build();
        try (Broadway.Flow flow = first.getFlow()) {
            assertThrows(BroadwayException.class, () -> flow.act(Data.from("table", "nosuch"), first.getExecutionContext()));
        }
        assertEquals(0, FlowRecovery.read(id).orElseThrow().getTries());

        // Two resumed runs: the first fails again on "nosuch" and the second reads "customer" and
        // succeeds.
        for (int attempt = 1; attempt <= 2; attempt++) {
            FlowBuilder.FlowDetails again = new FlowBuilder(session, lu(), "count", new FabricIoSessionProvider(session, new BroadwayExecution()))
                    .withRecoveryId(id).build();
            // Each resumed build reports recovered, with the builder's attempt equal to the loop
            // counter: 1, then 2.
            assertTrue(again.getData().bool("recovered"));
            assertEquals(attempt, again.getData().integer("attempt"));
            try (Broadway.Flow flow = again.getFlow()) {
                // The builder's recovery data goes in under recoveryInfo so the flow resumes from
                // its recovery point.
                Data in = Data.from("table", attempt == 1 ? "nosuch" : "customer", "recoveryInfo", again.getData());
                if (attempt == 1) {
                    assertThrows(BroadwayException.class, () -> flow.act(in, again.getExecutionContext()));
                } else {
                    Data out = flow.act(in, again.getExecutionContext());
                    // Count and Check both see the three customers, and the flow itself reports
                    // attempt 3.
                    assertEquals(3L, ParamConvertor.toInteger(first(out.get("all"))));
                    assertEquals(3L, ParamConvertor.toInteger(first(out.get("rows"))));
                    assertEquals(3L, out.integer("attempt"));
                    assertTrue(out.bool("recovered"));
                }
            }
        }
        // The record now shows 2 tries. The next build throws RecoveryException, with no IO
        // provider given since it fails before running, and afterwards no record remains.
        assertEquals(2, FlowRecovery.read(id).orElseThrow().getTries());
        assertThrows(BroadwayJob.RecoveryException.class, () -> new FlowBuilder(session, lu(), "count", null).withRecoveryId(id).build());
        assertFalse(FlowRecovery.read(id).isPresent());
    }

    @Test
    void broadwayCommandGivesEachResultStructureAndListBfListsFlowsAndActors() throws Exception {
        String rows = "[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"}]";
        // CURSOR returns the output rows as they are, ROW wraps each output as a column and value
        // pair, and the default returns one object keyed by output name.
        assertEquals(rows, command("broadway BwTest.customers city='Rome' RESULT_STRUCTURE=CURSOR"));
        assertEquals("[{\"column\":\"customers\",\"value\":" + rows + "}]", command("broadway BwTest.customers city='Rome' RESULT_STRUCTURE=ROW"));
        assertEquals("[{\"customers\":" + rows + "}]", command("broadway BwTest.customers city='Rome'"));

        // LIST BF for the LU reports each flow's input and output parameter names, here city and
        // customers.
        String flows = command("LIST BF LU_NAME='BwTest'");
        assertTrue(flows.contains("\"Flow\":\"customers.flow\",\"Input Params\":\"city\",\"Output Params\":\"customers\""), flows);
        // show='core_actor' lists the built-in actor definitions under the LUType core_actor.
        assertTrue(command("LIST BF show='core_actor'").contains("\"LUType\":\"core_actor\",\"Flow\":\"FabricGet.actor\""));
        // show='actor' with NAME returns the actor's parameters: iid is an array input, and the
        // listing marks hidden entries.
        String get = command("LIST BF LU_NAME='BwTest' show='actor' NAME='FabricGet'");
        assertTrue(get.contains("{\"param\":\"input\",\"name\":\"iid\",\"type\":\"array\""), get);
        assertTrue(get.contains("\"hidden\":true,\"object_name\":\"FabricGet.actor\""), get);
    }

    @Test
    void sourceDbQueryRewritesPlaceholdersAndParentKeys() throws Exception {
        // the example's crm source: orders 10 and 11 of customer 1, 20 of customer 2; the LU global MIN_ID is 11
        assertEquals("[{\"order_id\":11,\"status\":\"OPEN\"}]", command("broadway BwTest.source id=1 RESULT_STRUCTURE=CURSOR"));
        assertEquals("[{\"order_id\":20,\"status\":\"OPEN\"}]", command("broadway BwTest.source id=2 RESULT_STRUCTURE=CURSOR"));
    }

    @Test
    void failedBroadwayRunDropsItsRecoveryPointAndUnknownFlowIsAnError() throws Exception {
        // Sent directly because the failing run's response body is checked; it carries the SQLite
        // error text.
        HttpResponse<String> r = TestServer.send(TestServer.request("fabric-command?command="
                + URLEncoder.encode("broadway BwTest.count table='nosuch' recoveryId='http1'", StandardCharsets.UTF_8)).header("Cookie", jwt));
        assertTrue(r.body().contains("no such table: nosuch"), r.body());
        // Unlike the direct FlowBuilder failure, which kept its record, a failed run over HTTP
        // leaves no record under its recovery id.
        assertFalse(FlowRecovery.read("http1").isPresent());
        // A successful first run with a recovery id reports attempt 1 and recovered false, with
        // each count as a one-element array.
        assertEquals("[{\"all\":[3],\"rows\":[3],\"attempt\":1,\"recovered\":false}]", command("broadway BwTest.count table='customer' recoveryId='http2'"));
        r = TestServer.send(TestServer.request("fabric-command?command=" + URLEncoder.encode("broadway BwTest.nosuch", StandardCharsets.UTF_8)).header("Cookie", jwt));
        assertTrue(r.body().contains("Flow nosuch not found"), r.body());
    }

    @Test
    void unknownFlowActorOrLinkAndMissingInputFail() throws Exception {
        // A missing flow file fails at creation with this exact message.
        assertEquals("Flow nosuch not found", assertThrows(BroadwayException.class, () -> broadway.createFlow("nosuch")).getMessage());
        flow("badType", "{\"stages\": [{\"actors\": [{\"name\": \"A\", \"type\": \"Nope\"}]}]}");
        // An unknown actor type also fails when the flow is created, not when it runs.
        assertEquals("Actor Nope not found", assertThrows(BroadwayException.class, () -> broadway.createFlow("badType")).getMessage());
        flow("badLink", "{\"stages\": [{\"actors\": [{\"name\": \"A\", \"type\": \"CsvBuilder\", \"inputs\": {\"maps\": {\"link\": \"B.result\"}}}]}]}");
        // A link to actor B, which no earlier position defines, is rejected at creation.
        assertTrue(assertThrows(BroadwayException.class, () -> broadway.createFlow("badLink")).getMessage().contains("no actor of an earlier position"));
        try (Broadway.Flow flow = broadway.createFlow("LuKeyspace.actor")) {
            // The actor loads as a flow, but acting on empty data fails on the missing mandatory
            // luType input, even though the provider supplies null.
            assertTrue(assertThrows(BroadwayException.class, () -> flow.act(Data.create(), () -> null)).getMessage().contains("mandatory input luType"));
        }
    }

    @Test
    void fabricActorDefinitionsAreListedAndLoad() throws Exception {
        // The core actor list must include these five definitions.
        List<String> core = Broadway.coreActors().toList();
        assertTrue(core.containsAll(List.of("DbCommand.actor", "FabricGet.actor", "SourceDbQuery.actor", "CreateTopic.actor", "BroadwayJob.actor")));
        List<String> failed = new ArrayList<>();
        // Each core actor must load as a flow, resolve its class by name and build its model.
        // Failures are collected so one assertion reports all of them together.
        for (String name : core) {
            try (Broadway.Flow flow = broadway.createFlow(name)) {
                Class.forName(broadway.actorType(name).className());
                flow.model();
            } catch (Exception e) {
                failed.add(name + ": " + e);
            }
        }
        assertEquals(List.of(), failed);
        // files lists the flow files in the test folder, including those written in setUp.
        assertTrue(broadway.files().toList().containsAll(List.of("byCity.flow", "count.flow", "twice.flow")));
    }
}
