/*
 * Tests instance sync over HTTP on a running server. setUp copies the example crm schema into a
 * SQLite file and adds customer 4. It deploys an environments file whose synccrm interface points
 * at that copy, and deploys the example LU as SyncTest with rewritten sync settings. The tests
 * share jwt, the database file and the deployed LU. resyncAfterTheSourceChanges and
 * syncAndCacheModes change source rows for instances 1 and 2. The tests that work on instance 4
 * rely on the row setUp inserts. Each session call is one server session, so SET commands there
 * last only for that call. restoreExampleEnvironment redeploys the example environments
 * afterwards.
 */
package com.jaltenor.fabric.session.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.jaltenor.fabric.boot.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import static com.jaltenor.fabric.boot.TestServer.error;
import static com.jaltenor.fabric.boot.TestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Instance sync over HTTP on a started server: GET of the example's Customer instance and SELECT on
 * its tables, then, on the example LU deployed as SyncTest over a SQLite copy the test makes
 * (interface synccrm; orders delete rows not written again, order_items sync by a time interval of 0),
 * re-sync after the source changes, the sync and cache modes, a missing instance, a wrong interface
 * and the instance commands (SYNC_INSTANCE, MDB_SIZE, DELETE INSTANCE, LIST INSTANCES, MDB_EXPORT/MDB_IMPORT,
 * DELETE_INSTANCES_IF_NOT_EXIST, the LU and reports endpoints).
 */
class InstanceSyncTest {

    /**
     * Relative to the working directory of the test run.
     */
    private static final Path EXAMPLE = Path.of("../example");
    private static final Path JAR = Path.of("target/artifacts/Customer/ludb.jar").toAbsolutePath();

    @TempDir
    static Path dir;
    private static String jwt;
    private static Path db;

    @BeforeAll
    static void setUp() throws Exception {
        HttpResponse<String> login = TestServer.authenticate("admin", "admin");
        jwt = TestServer.jwtCookie(login);
        // The copy lives in the temp dir, so tests can change source rows without touching the
        // example's crm.db.
        db = dir.resolve("crm.db");
        // The extra INSERT adds customer 4 (Grace). instanceCommands, the export test and the LU
        // endpoint tests read that row.
        TestServer.sqlite(db, Files.readString(EXAMPLE.resolve("crm.sql"))
                + ";INSERT INTO customer VALUES (4, 'Grace', 'Hopper', 'grace@example.com')");
        // formatted fills the three %s in order: synccrm gets the copy, syncexport gets export.db,
        // and syncbroken's synccrm gets a file under a directory that does not exist.
        // ${FABRIC_HOME} has no %, so formatting leaves it as is.
        Path env = Files.writeString(dir.resolve("env.xml"), """
                <Environments>
                    <Environment name="example">
                        <DbInterface name="crm"><dbConnString>jdbc:sqlite:${FABRIC_HOME}/001_fabric/target/example/crm.db</dbConnString></DbInterface>
                        <DbInterface name="synccrm"><dbConnString>jdbc:sqlite:%s</dbConnString></DbInterface>
                        <DbInterface name="syncexport"><dbConnString>jdbc:sqlite:%s</dbConnString></DbInterface>
                    </Environment>
                    <Environment name="syncbroken">
                        <DbInterface name="synccrm"><dbConnString>jdbc:sqlite:%s</dbConnString></DbInterface>
                    </Environment>
                </Environments>""".formatted(db, dir.resolve("export.db"), dir.resolve("no/such/dir.db")));
        // These are plain text replacements. If the example lu.xml does not contain the exact
        // text, that setting is not applied and no error is raised.
        String lu = Files.readString(EXAMPLE.resolve("Customer/lu.xml")).replace("interface=\"crm\"", "interface=\"synccrm\"")
                .replace("<Table name=\"orders\">", "<Table name=\"orders\" deleteMethod=\"NonUpdated\">")
                .replace("<Table name=\"order_items\">", "<Table name=\"order_items\" syncMethod=\"TimeInterval\" syncInterval=\"0\">");
        // The report file is read back by the reports test as orders.summary.
        Path zip = TestServer.luPackage(dir.resolve("synctest.zip"), lu, Map.of("reports/orders.summary.json", "{\"title\":\"Orders\"}"));
        // get(2) is the result of the deploy, the third command.
        rows(session("deploy environments from file '" + env + "'", "set_global environment='example'",
                "deploy SyncTest with jar '" + JAR + "' zip_file '" + zip + "'").get(2));
    }

    @AfterAll
    static void restoreExampleEnvironment() throws Exception {
        // setUp deployed its own environments; this puts the example's file back and selects
        // example again.
        session("deploy environments from file '" + EXAMPLE.resolve("environments.xml").toAbsolutePath() + "'", "set_global environment='example'");
    }

    /** Runs the commands on one session (fabric-commands); the results, up to the first error. */
    private static JsonArray session(String... commands) throws Exception {
        return TestServer.session(jwt, commands);
    }

    /** The action (ADD, UPDATE, SKIP) of a GET result. */
    private static String action(JsonElement get) {
        // Takes the fourth |-separated column of the GET row. The pipe is escaped because split
        // takes a regex. A row with fewer than four columns throws ArrayIndexOutOfBoundsException.
        return rows(get).split("\\|")[3];
    }

    @Test
    void getSyncsTheInstanceByTableRelationsAndSelectReadsIt() throws Exception {
        // Customer is the example LU on the crm interface, not the SyncTest copy.
        JsonArray r = session("GET Customer.1", "SELECT order_id, order_status FROM Customer.orders ORDER BY order_id",
                "SELECT product FROM Customer.order_items ORDER BY order_id, line_no", "SELECT line_total(quantity, price) FROM Customer.order_items WHERE product = 'Pen'");
        // Either ADD or SKIP is accepted, since instance 1 may already have been synced in the
        // same server run.
        assertTrue(Set.of("ADD", "SKIP").contains(action(r.get(0))), rows(r.get(0)));
        assertEquals("10|SHIPPED;11|OPEN", rows(r.get(1)));
        assertEquals("Notebook;Pen;Ink", rows(r.get(2)));
        assertEquals("8.0", rows(r.get(3)));
    }

    @Test
    void resyncAfterTheSourceChanges() throws Exception {
        // ADD assumes this is the first GET of SyncTest.1 on the server.
        assertEquals("ADD", action(session("GET SyncTest.1").get(0)));
        // Source changes: order 12 added, 11 closed, 10 deleted, and a Pad line added to order 11.
        TestServer.sqlite(db, "INSERT INTO orders VALUES (12, 1, '2024-04-01', 'NEW'); UPDATE orders SET status = 'CLOSED' WHERE order_id = 11;"
                + "DELETE FROM orders WHERE order_id = 10; INSERT INTO order_items VALUES (11, 2, 'Pad', 1, 2.0)");
        // ON: only the time-interval table syncs again
        JsonArray on = session("GET SyncTest.1", "SELECT order_id, order_status FROM SyncTest.orders ORDER BY order_id",
                "SELECT count(*) FROM SyncTest.order_items");
        // The result is UPDATE because order_items has interval 0 and syncs again. orders keeps
        // its old rows 10 and 11, and order_items grows to 4 with the Pad line.
        assertEquals("UPDATE", action(on.get(0)));
        assertEquals("10|SHIPPED;11|OPEN", rows(on.get(1)));
        assertEquals("4", rows(on.get(2)));
        // FORCE: every population; rows no longer in the source are deleted (delete non-updated)
        JsonArray force = session("SET SYNC FORCE", "GET SyncTest.1", "SELECT order_id, order_status FROM SyncTest.orders ORDER BY order_id");
        assertEquals("UPDATE", action(force.get(1)));
        // With FORCE, orders is reloaded: 10 is gone because it was not written again, 11 is
        // CLOSED, and 12 is new.
        assertEquals("11|CLOSED;12|NEW", rows(force.get(2)));
        // A new session without FORCE; the objects info still counts 2 orders rows.
        assertEquals("orders_pop|2|null", rows(session("GET SyncTest.1", "SELECT object_name, number_of_records, sync_error "
                + "FROM SyncTest._k2_objects_info WHERE table_name = 'orders'").get(1)));
    }

    @Test
    void syncAndCacheModes() throws Exception {
        // Instance 2 is not yet in fabric and sync is off, so GET fails. This holds only if no
        // earlier GET of SyncTest.2 ran.
        assertTrue(error(session("SET SYNC OFF", "GET SyncTest.2")).contains("Instance 'SyncTest.2' was not found and sync is disabled"));
        assertEquals("ADD", action(session("GET SyncTest.2").get(0)));
        TestServer.sqlite(db, "UPDATE customer SET email = 'turing@example.com' WHERE customer_id = 2");
        // With sync off, each attach policy returns SKIP and the cached email, not the changed
        // one.
        for (String policy : new String[]{"LATEST", "ANY", "CACHED_OR_NEW", "TRY_LATEST"}) {
            JsonArray off = session("SET SYNC OFF", "SET ATTACH_POLICY=" + policy, "GET SyncTest.2", "SELECT email FROM SyncTest.customer");
            assertEquals("SKIP", action(off.get(2)), policy);
            assertEquals("alan@example.com", rows(off.get(3)), policy);
        }
        // ON: the customer table has no sync method, so it keeps the synced row
        assertEquals("alan@example.com", rows(session("SET SYNC ON", "GET SyncTest.2", "SELECT email FROM SyncTest.customer").get(2)));
        JsonArray force = session("SET SYNC FORCE", "GET SyncTest.2", "SELECT email FROM SyncTest.customer");
        assertEquals("UPDATE", action(force.get(1)));
        // FORCE reruns the customer population and picks up the changed email.
        assertEquals("turing@example.com", rows(force.get(2)));
    }

    @Test
    void aMissingInstanceFailsAndIsNotKept() throws Exception {
        assertEquals("The instance was not found in the source [SyncTest.99]", error(session("GET SyncTest.99")));
        // Wrapping the list in commas makes ",99," match only the whole id; for example ",199,"
        // would not match.
        assertFalse(("," + rows(session("LIST INSTANCES LU_NAME=SyncTest").get(0)).replace(';', ',') + ",").contains(",99,"));
    }

    @Test
    void aWrongInterfaceFailsTheSync() throws Exception {
        // SET ENVIRONMENT switches only this session to syncbroken. Only the start and end of the
        // message are checked; the middle is not.
        String e = error(session("SET ENVIRONMENT='syncbroken'", "GET SyncTest.3"));
        assertTrue(e.startsWith("Failed to connect to interface synccrm") && e.endsWith("from population [LU:SyncTest, TABLE:customer, POPULATION:customer_pop]"), e);
    }

    @Test
    void instanceCommands() throws Exception {
        // Result indexes: 0 GET, 1 SYNC_INSTANCE, 2 MDB_SIZE, 3 DELETE INSTANCE, 4 LIST INSTANCES.
        JsonArray r = session("GET SyncTest.4", "SYNC_INSTANCE SyncTest.4", "MDB_SIZE SyncTest.4", "DELETE INSTANCE SyncTest.4", "LIST INSTANCES LU_NAME=SyncTest");
        assertTrue(rows(r.get(2)).startsWith("4|"), rows(r.get(2)));
        assertEquals("SyncTest|4|Success|", rows(r.get(3)));
        assertFalse(("," + rows(r.get(4)).replace(';', ',') + ",").contains(",4,"));
        // the LU endpoint syncs the instance again and reads it
        HttpResponse<String> read = TestServer.send(TestServer.request("lu/SyncTest/4/customer?fields=first_name").header("Cookie", jwt).header("Accept", "application/json"));
        assertEquals("[{\"first_name\":\"Grace\"}]", read.body());
    }

    @Test
    void exportImportAndDeleteInstancesNotInTheSource() throws Exception {
        // Instance 4 is exported as remote id 40, then imported as 404. With sync off, GET of 404
        // can only return the imported data, and the SELECT at index 6 reads it.
        JsonArray r = session("GET SyncTest.4", "MDB_EXPORT SyncTest INTERFACE_NAME='syncexport'", "MDB_EXPORT SyncTest.4 INTERFACE_NAME='syncexport' REMOTE_IID='40'",
                "MDB_IMPORT SyncTest.404 INTERFACE_NAME='syncexport' REMOTE_IID='40'", "SET SYNC OFF", "GET SyncTest.404",
                "SELECT first_name FROM SyncTest.customer");
        assertEquals("Grace", rows(r.get(6)));
        // The command is refused until the config flag below is set.
        assertEquals("Unsupported command", error(session("DELETE_INSTANCES_IF_NOT_EXIST SyncTest")));
        String enable = "'{\"fabric.DELETE_INSTANCES_IF_NOT_EXIST_COMMAND_ENABLED\":\"true\"}'";
        // finally removes the global override even when an assertion fails, so later tests run
        // without it.
        try {
            JsonArray d = session("SET_GLOBAL CONFIG_OVERRIDES_ADD=" + enable, "DELETE_INSTANCES_IF_NOT_EXIST SyncTest", "LIST INSTANCES LU_NAME=SyncTest");
            assertTrue(rows(d.get(1)).endsWith("|1|0|1|0"), rows(d.get(1)));
            // 404 has no source row, so it is deleted; 4 has one and stays.
            assertFalse(("," + rows(d.get(2)).replace(';', ',') + ",").contains(",404,"));
            assertTrue(("," + rows(d.get(2)).replace(';', ',') + ",").contains(",4,"));
        } finally {
            session("SET_GLOBAL CONFIG_OVERRIDES_REMOVE=" + enable);
        }
    }

    @Test
    void reportsEndpointsListAndReadTheLusReports() throws Exception {
        HttpResponse<String> list = TestServer.send(TestServer.request("reports/SyncTest").header("Cookie", jwt));
        assertEquals("[{\"lu\":\"SyncTest\",\"reportName\":\"orders.summary\"}]", list.body());
        HttpResponse<String> report = TestServer.send(TestServer.request("reports/SyncTest/orders.summary").header("Cookie", jwt));
        assertEquals("{\"title\":\"Orders\"}", report.body());
    }

    /** A call to the LU endpoint (lu/SyncTest/...) with a method, a JSON body or none, and an Accept type. */
    private static String lu(String method, String path, String json, String accept) throws Exception {
        HttpResponse<String> r = TestServer.send(TestServer.request("lu/SyncTest" + path).header("Cookie", jwt).header("Accept", accept)
                .header("Content-Type", "application/json").method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)));
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    @Test
    void luEndpointsWriteReadDescribeAndDeleteTheInstance() throws Exception {
        String json = "application/json";
        // Writes, updates, reads as CSV and deletes order 40 of instance 4. %3D is '=' and %20 a
        // space in the query strings.
        lu("POST", "/4/orders", "{\"rows\":[{\"order_id\":40,\"customer_id\":4,\"order_date\":\"2024-05-01\",\"order_status\":\"NEW\"}]}", json);
        lu("PUT", "/4/orders", "{\"row\":{\"order_status\":\"PAID\"},\"where\":\"order_id=40\"}", json);
        assertEquals("order_id,order_status\n40,PAID", lu("GET", "/4/orders?fields=order_id,order_status", null, "text/csv").strip());
        lu("DELETE", "/4/orders?where=order_id%3D40", null, json);
        assertEquals("{\"query\":[{\"n\":0}]}", lu("GET", "/4?query=select%20count(*)%20n%20from%20orders", null, json));
        // An empty path describes the LU; the JSON shows the customer_id link to orders through
        // orders_pop.
        assertTrue(lu("GET", "", null, json).contains("\"out\":[{\"from\":{\"column\":\"customer_id\"},\"to\":{\"table\":\"orders\",\"population\":\"orders_pop\""));
        assertTrue(lu("GET", "", null, "application/xml").startsWith("<Tables><customer><Columns><customer_id>INTEGER</customer_id>"));
        assertTrue(lu("DELETE", "/4", null, json).contains("\"Status\":\"Success\""));
    }
}
