/*
 * The class logs in as admin once, builds a SQLite copy of the example CRM data in a class-wide
 * temp folder, and deploys LuDefTest against it in a single session. Each test then sends commands
 * through session, where the answer array holds one entry per command, in the order sent, and
 * reads entries with rows or error. The delete-method test edits the SQLite file directly, so it
 * changes the source that every LuDefTest instance reads. After all tests, the example
 * environments file is deployed again.
 */
package com.jaltenor.cdbms.lut;

import com.google.gson.JsonArray;
import com.jaltenor.fabric.boot.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static com.jaltenor.fabric.boot.TestServer.error;
import static com.jaltenor.fabric.boot.TestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What lu.xml and the LU package declare, on the example LU deployed as LuDefTest over a SQLite copy the
 * test makes (interface ludefcrm; orders delete all rows before they sync, order_items the rows not written
 * again): the table trigger of order_items run by the writes of a transaction, the package's MTables loaded
 * at deploy and removed by DROP, and the delete methods at SET SYNC FORCE.
 */
class LuDefinitionTest {

    /**
     * Resolved against the working directory; the folder holds crm.sql, Customer/lu.xml and
     * environments.xml.
     */
    private static final Path EXAMPLE = Path.of("../example");
    /**
     * Absolute path of the built Customer LU jar, quoted into every deploy command this class
     * builds.
     */
    private static final String JAR = Path.of("target/artifacts/Customer/ludb.jar").toAbsolutePath().toString();

    /**
     * A static TempDir is one folder for the whole class, shared by setUp and every test.
     */
    @TempDir
    static Path dir;
    /**
     * Cookie from the admin login, set first in setUp because every later command sends it.
     */
    private static String jwt;
    /**
     * The SQLite file the ludefcrm interface points at; a test rewrites its rows to change what
     * the next sync sees.
     */
    private static Path db;

    @BeforeAll
    static void setUp() throws Exception {
        jwt = TestServer.jwtCookie(TestServer.authenticate("admin", "admin"));
        db = dir.resolve("crm.db");
        // The copy is filled before the deploy so the LU's interface has rows to sync from the
        // start.
        TestServer.sqlite(db, Files.readString(EXAMPLE.resolve("crm.sql")));
        // crm keeps its path under FABRIC_HOME as written, while ludefcrm gets the temp file
        // through formatted, so only this LU reads the data the tests change.
        Path env = Files.writeString(dir.resolve("env.xml"), """
                <Environments>
                    <Environment name="example">
                        <DbInterface name="crm"><dbConnString>jdbc:sqlite:${FABRIC_HOME}/001_fabric/target/example/crm.db</dbConnString></DbInterface>
                        <DbInterface name="ludefcrm"><dbConnString>jdbc:sqlite:%s</dbConnString></DbInterface>
                    </Environment>
                </Environments>""".formatted(db));
        // String.replace leaves the text unchanged when the exact attribute text is absent, so if
        // lu.xml changes its spelling the LU would deploy quietly on crm with default delete
        // methods.
        String lu = lu().replace("interface=\"crm\"", "interface=\"ludefcrm\"")
                .replace("<Table name=\"orders\">", "<Table name=\"orders\" deleteMethod=\"All\">")
                .replace("<Table name=\"order_items\">", "<Table name=\"order_items\" deleteMethod=\"NonUpdated\">");
        // The deploy comes after set_global so it runs while the example environment, which has
        // ludefcrm, is active; get(2) is the answer to the third command, the deploy.
        rows(session("deploy environments from file '" + env + "'", "set_global environment='example'",
                deploy("LuDefTest", TestServer.luPackage(dir.resolve("ludef.zip"), lu, Map.of()))).get(2));
    }

    @AfterAll
    static void restoreExampleEnvironment() throws Exception {
        // Puts the repository's environment file back, so the server again has the example
        // environment without ludefcrm.
        session("deploy environments from file '" + EXAMPLE.resolve("environments.xml").toAbsolutePath() + "'", "set_global environment='example'");
    }

    /**
     * Read again on each call, so every caller edits the unmodified file.
     */
    private static String lu() throws Exception {
        return Files.readString(EXAMPLE.resolve("Customer/lu.xml"));
    }

    private static String deploy(String luName, Path zip) {
        return "deploy " + luName + " with jar '" + JAR + "' zip_file '" + zip + "'";
    }

    private static JsonArray session(String... commands) throws Exception {
        return TestServer.session(jwt, commands);
    }

    @Test
    void aTableTriggerRunsOnTheWritesOfATransaction() throws Exception {
        // GET loads instance 2 first; the INSERT writes a second line, and the UPDATE sets its
        // quantity to 0 inside the same transaction, with no COMMIT sent.
        JsonArray r = session("GET LuDefTest.2", "BEGIN", "INSERT INTO order_items VALUES (20, 2, 'Chalk', 3, 0.5)",
                "UPDATE order_items SET quantity = 0 WHERE line_no = 2");
        // Index 2 is the INSERT, which the trigger lets through because its quantity is 3.
        assertEquals(1, r.get(2).getAsJsonObject().get("rowsAffected").getAsInt());
        // The UPDATE fails: the trigger's exception text ends the session's error.
        assertTrue(error(r).endsWith("(java.lang.IllegalArgumentException: The quantity of an order line must be above 0: 0)"), error(r));
        assertEquals("20|1", rows(session("GET LuDefTest.2", "SELECT order_id, line_no FROM order_items").get(1)));
    }

    @Test
    void deployLoadsThePackagesMtablesAndDropRemovesThem() throws Exception {
        // The quoted label holds a comma; the endpoint must return "Shipped, closed" whole, so CSV
        // quoting has to be kept.
        String status = "status,label\nOPEN,Open\nSHIPPED,\"Shipped, closed\"\n";
        // Each CSV under mtable/ becomes an MTable named after its file, with columns taken from
        // its header line.
        TestServer.ok(jwt, deploy("LuDefMt", TestServer.luPackage(dir.resolve("mt1.zip"), lu(),
                Map.of("mtable/ludef_status.csv", status, "mtable/ludef_currency.csv", "code\nEUR\n"))));
        // The expected list entry is kept in a variable because the check after the redeploy
        // reuses it.
        String statusTable = "{\"LU_NAME\":\"LuDefMt\",\"name\":\"ludef_status\",\"columns\":[\"status\",\"label\"]}";
        String list = TestServer.ok(jwt, "list mtable LU_NAME=LuDefMt");
        assertTrue(list.contains(statusTable) && list.contains("{\"LU_NAME\":\"LuDefMt\",\"name\":\"ludef_currency\",\"columns\":[\"code\"]}"), list);
        // The key "shipped" matches the stored "SHIPPED" only because caseInsensitive is true; the
        // answer is the array of matching label values.
        String byKey = TestServer.send(TestServer.request("columnByKey").header("Cookie", jwt).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"mtableName\":\"ludef_status\",\"key\":{\"status\":\"shipped\"},\"column\":\"label\",\"caseInsensitive\":true}"))).body();
        assertEquals("[\"Shipped, closed\"]", byKey);
        // a redeploy replaces them, DROP removes them
        TestServer.ok(jwt, deploy("LuDefMt", TestServer.luPackage(dir.resolve("mt2.zip"), lu(), Map.of("mtable/ludef_status.csv", status))));
        assertEquals("[" + statusTable + "]", TestServer.ok(jwt, "list mtable LU_NAME=LuDefMt"));
        TestServer.ok(jwt, "drop lutype LuDefMt");
        assertEquals("[]", TestServer.ok(jwt, "list mtable LU_NAME=LuDefMt"));
    }

    @Test
    void deleteMethodsAllAndNonUpdatedDropTheRowsGoneFromTheSource() throws Exception {
        // rows joins rows with ";" and columns with "|", as "10;11" here and "20|1" above show.
        assertEquals("10;11", rows(session("GET LuDefTest.1", "SELECT order_id FROM orders ORDER BY 1").get(1)));
        // The source loses order 10 and every item of order 11, and gains order 12.
        TestServer.sqlite(db, "DELETE FROM orders WHERE order_id = 10; DELETE FROM order_items WHERE order_id = 11; INSERT INTO orders VALUES (12, 1, '2024-05-01', 'NEW')");
        // SET SYNC FORCE comes before GET; answers 2 and 3 are the two SELECTs.
        JsonArray force = session("SET SYNC FORCE", "GET LuDefTest.1", "SELECT order_id FROM orders ORDER BY 1",
                "SELECT order_id, line_no FROM order_items ORDER BY 1, 2");
        // All: the table is emptied before it syncs; NonUpdated: rows not written again are deleted after
        assertEquals("11;12", rows(force.get(2)));
        // None of the instance's earlier item rows was written again by this sync, so every one
        // was deleted.
        assertEquals("", rows(force.get(3)));
    }
}
