/*
 * Deploys the example's Customer LU under the name DeployTest and checks the deploy jobs over
 * HTTP, along with the in-process metadata they leave behind. Setup builds a SQLite copy of the
 * example crm source in a temp folder, writes an environments file with three environments (test
 * pointing at that copy, other with no interfaces, and example), packs the example lu.xml into
 * v1.zip, deploys the environments and selects test. Each deploy test starts with its own deploy
 * of v1 because test order is not fixed, and tests that switch environment switch back to test.
 * Results are read both from command output and directly from SchemaMetadata, LUTypeFactoryImpl
 * and LUTypeInfoDao.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.dao.LUTypeInfoDao;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.TablePopulation;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.fabric.boot.TestServer;
import com.jaltenor.fabric.fabricdb.metadata.Schema;
import com.jaltenor.fabric.fabricdb.metadata.Table;
import com.jaltenor.fabric.session.DeployArtifacts;
import com.jaltenor.fabric.session.sql.SchemaMetadata;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The deploy jobs over HTTP on a started server, with the README example's Customer LU deployed as
 * DeployTest (its ludb.jar from the build, its XML from ../example) over a SQLite source the test makes:
 * DEPLOY ENVIRONMENTS, SET_GLOBAL ENVIRONMENT, DEPLOY and redeploy, DeployArtifacts, TEST_CONNECTION,
 * and the rules of the LU definition.
 */
class DeployCommandsTest {

    /**
     * Resolved against the working directory of the test run.
     */
    private static final Path EXAMPLE = Path.of("../example");
    /**
     * Made absolute so the deploy command text names the jar by a full path.
     */
    private static final Path JAR = Path.of("target/artifacts/Customer/ludb.jar").toAbsolutePath();

    @TempDir
    static Path dir;
    private static String jwt;
    private static Path env;
    private static Path zip;

    @BeforeAll
    static void setUp() throws Exception {
        HttpResponse<String> login = TestServer.authenticate("admin", "admin");
        jwt = TestServer.jwtCookie(login);
        Path db = dir.resolve("crm.db");
        // The source database is built from the example's own crm.sql, so it holds the same tables
        // and rows.
        TestServer.sqlite(db, Files.readString(EXAMPLE.resolve("crm.sql")));
        // %s takes the temp database path for the test environment; the example environment keeps
        // its own connection string text.
        env = Files.writeString(dir.resolve("env.xml"), """
                <Environments>
                    <Environment name="test">
                        <DbInterface name="crm"><dbConnString>jdbc:sqlite:%s</dbConnString><dbUser>u</dbUser>
                            <dbPasswordEncrypted>secret</dbPasswordEncrypted></DbInterface>
                    </Environment>
                    <Environment name="other"/>
                    <Environment name="example">
                        <DbInterface name="crm"><dbConnString>jdbc:sqlite:${FABRIC_HOME}/001_fabric/target/example/crm.db</dbConnString></DbInterface>
                    </Environment>
                </Environments>""".formatted(db));
        // An empty map means the package carries no files beyond the LU definition.
        zip = TestServer.luPackage(dir.resolve("v1.zip"), lu(), Map.of());
        ok("deploy environments from file '" + env + "'");
        // Must follow the environment deploy, since only a deployed environment can be selected.
        ok("set_global environment='test'");
    }

    /**
     * Other test classes share the server: they expect the example's environment.
     */
    @AfterAll
    static void restoreExampleEnvironment() throws Exception {
        ok("set_global environment='example'");
    }

    private static String lu() throws Exception {
        return Files.readString(EXAMPLE.resolve("Customer/lu.xml"));
    }

    private static String deploy(Path zipFile) {
        // Both paths are single-quoted inside the command text.
        return "deploy DeployTest with jar '" + JAR + "' zip_file '" + zipFile + "'";
    }

    private static String ok(String command) throws Exception {
        return TestServer.ok(jwt, command);
    }

    private static void fails(String command, String message) throws Exception {
        TestServer.fails(jwt, command, message);
    }

    private static Table table(String name) {
        Schema schema = SchemaMetadata.instance().getSchema("DeployTest");
        // Returns null when the deployed schema has no such table, which the redeploy test relies
        // on.
        return Arrays.stream(schema.tables).filter(t -> t.name.equals(name)).findFirst().orElse(null);
    }

    @Test
    void deployEnvironmentsEncryptsPasswordsAndSetGlobalSelectsOne() throws Exception {
        ok("deploy environments from file '" + env + "'");
        // The deploy writes an env_encrypted.xml beside the source file; the plaintext password
        // must not appear in it.
        String encrypted = Files.readString(dir.resolve("env_encrypted.xml"));
        assertFalse(encrypted.contains(">secret<"), encrypted);
        assertTrue(ok("list environments").contains("\"other\""));
        ok("set_global environment='other'");
        assertTrue(ok("set environment").contains("other"));
        fails("set_global environment='nope'", "Environment 'nope' does not exist");
        // Restores test so the other tests keep their crm interface.
        ok("set_global environment='test'");
    }

    @Test
    void deployLoadsTheLuTypeWithItsSchemaAndPopulationsInRelationOrder() throws Exception {
        ok(deploy(zip));
        // The listing gives each LU's name and project version as one JSON row.
        assertTrue(ok("list lut").contains("{\"LU_NAME\":\"DeployTest\",\"Project Version\":\"1.0\"}"));
        LUType lu = LUTypeFactoryImpl.getInstance().getTypeByName("DeployTest");
        // Populations are numbered along the table links, parent before child: customer 1, orders
        // 2, order_items 3.
        assertEquals("customer_pop:1 orders_pop:2 order_items_pop:3", String.join(" ",
                lu.getPopulationCollection().stream().map(p -> p.getPopulationName() + ":" + p.gettablePopulationOrder()).toList()));
        // Index 1 is orders_pop, given the order asserted above.
        TablePopulation orders = lu.getPopulationCollection().get(1);
        assertEquals("status", orders.getLastMapObject().arguments.get("order_status").sourceObjectOutputID);
        // line_total(3, 2.5) gives 3 x 2.5 = 7.5.
        assertEquals(7.5, lu.invokeFunction("line_total", null, new Object[]{3L, 2.5}));
        assertNotNull(table("order_items"));
    }

    @Test
    void redeployWithAChangedSchemaAppliesTheDelta() throws Exception {
        ok(deploy(zip));
        // Adds a note column right after order_status in the orders table.
        String changed = lu().replace("<Column name=\"order_status\" type=\"TEXT\"/>", "<Column name=\"order_status\" type=\"TEXT\"/><Column name=\"note\" type=\"TEXT\"/>");
        // Cuts everything from the order_items table up to the first Function element, so v2 has
        // no order_items.
        changed = changed.substring(0, changed.indexOf("<Table name=\"order_items\">")) + changed.substring(changed.indexOf("<Function"));
        ok(deploy(TestServer.luPackage(dir.resolve("v2.zip"), changed, Map.of())));
        assertNull(table("order_items"));
        assertTrue(Arrays.stream(table("orders").columns).anyMatch(c -> c.name.equals("note")));
        // Repeated deploys of DeployTest still list a single version.
        assertEquals(1, LUTypeInfoDao.instance.listLutVersions("DeployTest").size());
        // Deploys v1 again so order_items is back for the other tests.
        ok(deploy(zip));
        assertNotNull(table("order_items"));
    }

    @Test
    void redeploysThatChangeNoTableKeepTheInstanceSchemaStamp() throws Exception {
        ok(deploy(zip));
        // Forces a sync of instance 1, then reads its version_timestamp; index 2 is the select.
        String[] stamp = {"set sync force", "get DeployTest.1", "select version_timestamp from DeployTest._k2_main_info"};
        String first = TestServer.rows(TestServer.session(jwt, stamp).get(2));
        ok(deploy(zip));
        ok(deploy(zip));
        // Two deploys that change no table leave the instance's stamp unchanged.
        assertEquals(first, TestServer.rows(TestServer.session(jwt, stamp).get(2)));
    }

    @Test
    void deployArtifactsDeploysEachLuFolderWithItsEnvironment() throws Exception {
        // Each LU folder holds ludb.jar and ludbXMLs.zip; the text file beside the folders checks
        // that a non-folder entry does not stop the job.
        Path lu = Files.createDirectories(dir.resolve("artifacts/DeployTest"));
        Files.copy(JAR, lu.resolve("ludb.jar"));
        Files.copy(zip, lu.resolve("ludbXMLs.zip"));
        Files.writeString(dir.resolve("artifacts/notes.txt"), "not an LU");
        // Null when DeployTest has never been deployed, which counts as version 0 below.
        LUTypeInfoDao.LutypeVersion before = LUTypeInfoDao.instance.getLastLutVersion("DeployTest");
        new DeployArtifacts().start(TestServer.get().context(), Map.of("envFile", env.toString(), "envValue", "test", "artifactsDir", dir.resolve("artifacts").toString()));
        // A higher version proves DeployArtifacts deployed the folder again.
        assertTrue(LUTypeInfoDao.instance.getLastLutVersion("DeployTest").version > (before == null ? 0 : before.version));
        assertTrue(ok("set environment").contains("test"));
    }

    @Test
    void testConnectionReachesTheSourceAndReportsWhatFails() throws Exception {
        // The test environment's crm interface points at the temp database, so the check passes.
        assertTrue(ok("test_connection DbInterface=crm").contains("\"passed\":true"));
        assertTrue(ok("test_connection Interface=nope").contains("This interface does not exist in this environment"));
        // A database under a folder that does not exist cannot be opened, which comes back as a
        // row with passed false rather than an error.
        assertTrue(ok("test_connection dbConnString='jdbc:sqlite:" + dir.resolve("no/such/dir.db") + "'").contains("\"passed\":false"));
        // The other environment defines no crm interface, and finally restores test even when the
        // assertion fails.
        ok("set_global environment='other'");
        try {
            assertTrue(ok("test_connection DbInterface=crm").contains("not active in this environment"));
        } finally {
            ok("set_global environment='test'");
        }
    }

    @Test
    void invalidLuDefinitionsAreRefused() throws Exception {
        // Each bad package changes one spot in the example definition to break one rule, and the
        // message names that rule.
        fails(deploy(TestServer.luPackage(dir.resolve("bad1.zip"), lu().replace("parentTable=\"orders\"", "parentTable=\"invoices\""), Map.of())),
                "links to the unknown table invoices");
        // Pointing the customer link at order_items closes a loop through the population links.
        fails(deploy(TestServer.luPackage(dir.resolve("bad2.zip"), lu().replace("parentTable=\"customer\" parentColumn=\"customer_id\"",
                "parentTable=\"order_items\" parentColumn=\"order_id\""), Map.of())), "the population links form a cycle");
        fails(deploy(TestServer.luPackage(dir.resolve("bad3.zip"), lu().replace("rootTable=\"customer\"", "rootTable=\"client\""), Map.of())),
                "root table client is not defined");
        // Renaming the filtered orders table leaves the open_orders security profile on a table
        // that no longer exists.
        fails(deploy(TestServer.luPackage(dir.resolve("bad5.zip"), lu().replace("<Table name=\"orders\" filter", "<Table name=\"invoices\" filter"), Map.of())),
                "security profile open_orders is on the unknown table invoices");
        Path noProject = dir.resolve("bad4.zip");
        // The zip holds only lu.xml; closing the streams in try-with-resources finishes the
        // archive before it is deployed.
        try (OutputStream o = Files.newOutputStream(noProject); ZipOutputStream z = new ZipOutputStream(o)) {
            z.putNextEntry(new ZipEntry("lu.xml"));
            z.write(lu().getBytes(StandardCharsets.UTF_8));
        }
        fails(deploy(noProject), "has no project.xml");
    }
}
