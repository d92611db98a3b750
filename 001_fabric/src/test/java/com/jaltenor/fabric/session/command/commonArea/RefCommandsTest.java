/*
 * Drives the common area through the server: the example's k2_ref LU synced from a SQLite country
 * table the test creates, read and written through REF_* commands, session transactions, JDBC and
 * the common HTTP endpoints. The tests run in @Order sequence and share state, since each later
 * test reads the rows and sync state the earlier ones left, and the source table is renamed or
 * locked only inside try blocks that undo it. run posts commands to one session and returns its
 * results as Gson maps, ok extracts an error message, rows asserts no error and returns the rows,
 * and waitFor polls because replication and sync jobs finish asynchronously. The common-tables
 * manager is paused in one test and resumed again in that test and after all tests.
 */
package com.jaltenor.fabric.session.command.commonArea;

import com.google.gson.Gson;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobStatus;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiUtils;
import com.jaltenor.fabric.boot.TestServer;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.commonArea.CommonTablesManagerFactory;
import com.jaltenor.fabric.fabricdb.FabricDBConnection;
import com.jaltenor.fabric.fabricdb.RefRestoreModule;
import com.jaltenor.fabric.jdbcex.common.ConnectionProvider;
import com.jaltenor.fabric.session.Fabric;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The common area (reference tables) over HTTP on a started server, with the example's k2_ref LU
 * (common.country) synced from a SQLite source the test makes: REF_SYNC, REF_SYNC_WAIT, REF_STATUS,
 * writes in a session transaction (over HTTP and the in-process JDBC provider) read by another
 * session, the common endpoints, REF_CANCEL, REF_BACKUP, REF_BACKUP_DOWNLOAD, REF_BACKUP_DELETE with a
 * restore, the replicate job, and the rules: a sync while another runs, a failing source with its
 * error in REF_STATUS.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RefCommandsTest {

    @TempDir
    static Path dir;
    private static String jwt;
    /**
     * The source database path, shared by sql, the environments file and the lock test.
     */
    private static Path db;

    @BeforeAll
    static void setUp() throws Exception {
        HttpResponse<String> login = TestServer.authenticate("admin", "admin");
        jwt = TestServer.jwtCookie(login);
        db = dir.resolve("crm.db");
        // Source rows GB and ZZ are the ones the later tests sync, restore and delete.
        sql("CREATE TABLE country (country_code TEXT PRIMARY KEY, country_name TEXT)",
                "INSERT INTO country VALUES ('GB', 'United Kingdom'), ('ZZ', 'Testland')");
        Path env = Files.writeString(dir.resolve("env.xml"), """
                <Environments>
                    <Environment name="reftest">
                        <DbInterface name="crm"><dbConnString>jdbc:sqlite:%s</dbConnString></DbInterface>
                    </Environment>
                    <Environment name="example">
                        <DbInterface name="crm"><dbConnString>jdbc:sqlite:${FABRIC_HOME}/001_fabric/target/example/crm.db</dbConnString></DbInterface>
                    </Environment>
                </Environments>""".formatted(db));
        // Both commands run on one session; the second needs the environment deployed by the
        // first.
        run("deploy environments from file '" + env + "'", "set_global environment='reftest'");
    }

    @AfterAll
    static void restoreExampleEnvironment() throws Exception {
        // Resumes the manager in case a failure left it paused, then restores the environment
        // other test classes expect.
        CommonTablesManagerFactory.getInstance().getManager().resume();
        run("set_global environment='example'");
    }

    @Test
    @Order(1)
    void refSyncThenWaitThenStatus() throws Exception {
        // ref_sync answers the tables it started, ref_sync_wait those it waited for, and the
        // select then sees the synced ZZ row.
        List<Map<String, Object>> r = run("ref_sync tables='country'", "ref_sync_wait tables='country'", "select * from common.country where country_code = 'ZZ'");
        assertEquals(List.of(List.of("common.country")), rows(r, 0));
        assertEquals("common.country", rows(r, 1).get(0).get(0));
        assertEquals(List.of(List.of("ZZ", "Testland")), rows(r, 2));
        List<Object> status = rows(run("ref_status tables='country'"), 0).get(0);
        // Positions are taken from the status row: 0 table, 1 state, 8 last action, 11 error text
        // (empty when there is none).
        assertEquals(List.of("common.country", "READY"), status.subList(0, 2));
        assertEquals("SYNC", status.get(8));
        assertEquals("", status.get(11));
        // The population scope lists populations by name in column 1.
        assertTrue(rows(run("ref_status scope='population'"), 0).stream().anyMatch(p -> p.get(1).equals("country_pop")));
    }

    @Test
    @Order(2)
    void writeInTransactionIsReplicatedAndReadByAnotherSession() throws Exception {
        // REF_STATUS at index 2 runs inside the open transaction; ref_sync_wait with no tables
        // waits for the replicated write.
        List<Map<String, Object>> r = run("begin", "insert into common.country values ('YY', 'Written')", "ref_status tables='country'", "commit",
                "ref_sync_wait");
        // Column 10 of the status shows the open transaction.
        assertEquals("Open", rows(r, 2).get(0).get(10));
        assertEquals("common.country", rows(r, 4).get(0).get(0));
        // A new session reads YY through the unqualified table name.
        assertEquals(List.of(List.of("Written")), rows(run("select country_name from country where country_code = 'YY'"), 0));
        // A write outside BEGIN yields an error result rather than a failed request.
        String out = ok(run("insert into common.country values ('WW', 'Outside')").get(0));
        assertTrue(out.contains("cannot be executed outside a transaction"), out);
        ConnectionProvider jdbc = (ConnectionProvider) TestServer.get().context().get("fabricSession");
        try (Connection c = jdbc.get(new URI[0], new HashMap<>(Map.of("user", "admin", "password", "admin")));
             PreparedStatement ps = c.prepareStatement("insert into common.country values (?, ?)")) {
            // The JDBC write needs an explicit transaction just as the HTTP one does.
            c.setAutoCommit(false);
            ps.setString(1, "VV");
            ps.setString(2, "Bound");
            assertEquals(1, ps.executeUpdate());
            c.commit();
        }
        // Replication is asynchronous, so the new row is awaited rather than read at once.
        waitFor(() -> rows(run("select country_name from country where country_code = 'VV'"), 0).equals(List.of(List.of("Bound"))));
    }

    @Test
    @Order(3)
    void commonEndpoints() throws Exception {
        // GET common lists each table with its column types.
        assertTrue(http("common", "GET", null).contains("\"country\":{\"columns\":{\"country_code\":\"TEXT\",\"country_name\":\"TEXT\"}"));
        // POST inserts rows, PUT updates a row matched by where, and DELETE removes by where; each
        // write is awaited before the next.
        http("common/country", "POST", "{\"rows\":[{\"country_code\":\"JP\",\"country_name\":\"Japan\"}]}");
        waitFor(() -> http("common/country?where=country_code='JP'", "GET", null).contains("Japan"));
        http("common/country", "PUT", "{\"row\":{\"country_name\":\"Nippon\"},\"where\":\"country_code='JP'\"}");
        waitFor(() -> http("common/country?where=country_code='JP'", "GET", null).contains("Nippon"));
        http("common/country?where=country_code='JP'", "DELETE", null);
        waitFor(() -> http("common/country?where=country_code='JP'", "GET", null).equals("[]"));
    }

    @Test
    @Order(4)
    void syncWhileAnotherRunsIsRefused() throws Exception {
        // An exclusive lock on the SQLite source keeps the sync job blocked IN_PROCESS until the
        // rollback below.
        try (Connection lock = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = lock.createStatement()) {
            s.execute("BEGIN EXCLUSIVE");
            run("ref_sync tables='country'");
            // The sync job is named COMMONAREA_TABLE_SYNC_ plus the qualified table.
            waitFor(() -> JobsApiUtils.select(JobEntity.JobType.COMMONAREA_TABLE_SYNC, JobEntity.JobType.COMMONAREA_TABLE_SYNC.name(),
                    "COMMONAREA_TABLE_SYNC_common.country").stream().anyMatch(j -> j.getStatus() == JobStatus.IN_PROCESS));
            // A second sync of the same table is refused while the first is still running.
            String out = ok(run("ref_sync tables='country'").get(0));
            assertTrue(out.contains("Sync job for common table 'common.country' is currently running"), out);
            s.execute("ROLLBACK");
        }
        // Waits until no sync job is running, so later tests start without one.
        waitFor(() -> JobsApiUtils.select(JobEntity.JobType.COMMONAREA_TABLE_SYNC, JobEntity.JobType.COMMONAREA_TABLE_SYNC.name(),
                "COMMONAREA_TABLE_SYNC_common.country").stream().noneMatch(j -> j.getStatus() == JobStatus.IN_PROCESS));
    }

    @Test
    @Order(5)
    void failingSourceLeavesItsErrorInStatus() throws Exception {
        // Renaming the source table makes the next sync fail.
        sql("ALTER TABLE country RENAME TO country_gone");
        try {
            // The failure shows up at index 1, in the wait result.
            String out = ok(run("ref_sync tables='country'", "ref_sync_wait tables='country'").get(1));
            assertTrue(out.contains("Sync of common table 'common.country' failed") && out.contains("no such table: country"), out);
            assertTrue(rows(run("ref_status tables='country'"), 0).get(0).get(11).toString().contains("no such table: country"));
        } finally {
            // Restores the table even when an assertion fails.
            sql("ALTER TABLE country_gone RENAME TO country");
        }
        run("ref_sync tables='country'", "ref_sync_wait tables='country'");
        // A successful sync clears the error column again.
        assertEquals("", rows(run("ref_status tables='country'"), 0).get(0).get(11));
    }

    @Test
    @Order(6)
    void refCancelSkipsTheBacklog() throws Exception {
        // While paused, the committed write stays in the backlog rather than being applied.
        CommonTablesManagerFactory.getInstance().getManager().pause();
        try {
            run("begin", "insert into common.country values ('XX', 'Canceled')", "commit");
            List<Object> status = rows(run("ref_status tables='country'"), 0).get(0);
            assertEquals("READY_WITH_BACKLOG", status.get(1));
            // Column 3 counts the backlog; Gson reads JSON numbers as doubles, hence 1.0.
            assertEquals(1.0, status.get(3));
            List<Object> cancel = rows(run("ref_cancel table_name='common.country'"), 0).get(0);
            assertTrue(cancel.get(1).toString().startsWith("Canceled 1 updates"), cancel.toString());
        } finally {
            CommonTablesManagerFactory.getInstance().getManager().resume();
        }
        // Once resumed, the table reaches SYNC_END and the canceled XX row never appears.
        waitFor(() -> "SYNC_END".equals(rows(run("ref_status tables='country'"), 0).get(0).get(8)));
        assertEquals(List.of(), rows(run("select * from common.country where country_code = 'XX'"), 0));
    }

    @Test
    @Order(7)
    void backupDownloadRestoreDelete() throws Exception {
        assertEquals(List.of(List.of("common", "Success")), rows(run("ref_backup"), 0));
        run("begin", "delete from common.country where country_code = 'ZZ'", "commit");
        waitFor(() -> rows(run("select * from common.country where country_code = 'ZZ'"), 0).isEmpty());
        try (FabricDBConnection c = Fabric.getFabricDbConnection()) {
            // Restoring only when never synced does nothing for a synced table, while restore puts
            // back the backed-up ZZ row.
            assertFalse(RefRestoreModule.restoreIfNeverSynced("common", "country"));
            assertTrue(RefRestoreModule.restore(c, "common", "country"));
        }
        assertEquals(List.of(List.of("Testland")), rows(run("select country_name from common.country where country_code = 'ZZ'"), 0));
        Path out = Files.createDirectory(dir.resolve("download"));
        // Column 0 is the schema and column 3 the outcome; the file lands as common.db in the
        // destination.
        List<Object> download = rows(run("ref_backup_download destination='" + out + "'"), 0).get(0);
        assertEquals("common", download.get(0));
        assertEquals("Success", download.get(3));
        assertTrue(Files.size(out.resolve("common.db")) > 0);
        assertEquals(List.of(List.of("common", "Deleted")), rows(run("ref_backup_delete schemas='common'"), 0));
        // A second delete finds no backup.
        assertEquals(List.of(List.of("common", "No backup was found")), rows(run("ref_backup_delete schemas='common'"), 0));
    }

    @Test
    @Order(8)
    void replicateJobRunsAndSkipsOnTheMemoryPubSub() {
        // Starts a replicate job for common.country and waits until it is PROCESSED.
        JobsApi.start(JobEntity.JobType.COMMONAREA_TABLE_REPLICATE, "COMMONAREA_TABLE_REPLICATE", "replicate-test",
                Map.of("common_table", "common.country"), null, null, false);
        waitFor(() -> JobsApiUtils.select(JobEntity.JobType.COMMONAREA_TABLE_REPLICATE, "COMMONAREA_TABLE_REPLICATE", "replicate-test")
                .stream().anyMatch(j -> j.getStatus() == JobStatus.PROCESSED));
    }

    private static void sql(String... statements) throws Exception {
        // A fresh connection per call, closed afterwards, so no lock is held between calls.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /**
     * Runs the commands in one session (POST fabric-commands); one result per command, up to the
     * first error.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> run(String... commands) throws Exception {
        // Builds {"commands":[{"command":...},...]}, with commands in the order given.
        String body = new Gson().toJson(Map.of("commands", Arrays.stream(commands).map(c -> Map.of("command", c)).toList()));
        HttpResponse<String> r = TestServer.send(TestServer.request("fabric-commands").header("Cookie", jwt)
                .header("Content-Type", "application/json").header("Accept", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)));
        assertEquals(200, r.statusCode(), r.body());
        // Gson turns the body into maps and lists, with numbers as doubles.
        return (List<Map<String, Object>>) new Gson().fromJson(r.body(), Map.class).get("results");
    }

    /**
     * The error message of a result, or "" for a result without error.
     */
    @SuppressWarnings("unchecked")
    private static String ok(Map<String, Object> result) {
        Map<String, Object> error = (Map<String, Object>) result.get("error");
        // A result with no error gives "", which rows asserts.
        return error == null ? "" : String.valueOf(error.get("message"));
    }

    @SuppressWarnings("unchecked")
    private static List<List<Object>> rows(List<Map<String, Object>> results, int i) {
        Map<String, Object> result = results.get(i);
        assertEquals("", ok(result), result.toString());
        return (List<List<Object>>) ((Map<String, Object>) result.get("resultSet")).get("rows");
    }

    private static String http(String path, String method, String json) {
        try {
            HttpRequest.Builder b = TestServer.request(path).header("Cookie", jwt).header("Accept", "application/json");
            // A null json sends no body and no Content-Type.
            b = json == null ? b.method(method, HttpRequest.BodyPublishers.noBody())
                    : b.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(json));
            HttpResponse<String> r = TestServer.send(b);
            assertEquals(200, r.statusCode(), method + " " + path + " -> " + r.body());
            return r.body();
        } catch (Exception e) {
            // Rethrown unchecked so it fits inside waitFor conditions and test lambdas.
            throw new IllegalStateException(e);
        }
    }

    private static void waitFor(ThrowingCondition condition) {
        // Checks every 100 ms for up to 10 s; an exception from the condition ends the wait at
        // once.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            try {
                if (condition.test()) {
                    return;
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Fails only after a check came back false past the deadline.
            assertTrue(System.currentTimeMillis() < end, "condition not met in time");
            Util.sleep(100);
        }
    }

    @FunctionalInterface
    private interface ThrowingCondition {
        boolean test() throws Exception;
    }

    /**
     * An unknown table is named; a table without populations (in a k2_ref of the test's) is listed once.
     */
    @Test
    @Order(10)
    void refSyncWaitNamesAnUnknownTableAndListsATableWithoutPopulationsOnce() throws Exception {
        // An unknown name is reported in the error message rather than skipped.
        assertTrue(ok(run("ref_sync_wait tables='nosuch'").get(0)).contains("'nosuch' is not a common table"));
        Path artifacts = Path.of("target/artifacts/k2_ref").toAbsolutePath();
        Path zip = dir.resolve("k2_ref.zip");
        // The package is the example's k2_ref plus a notes table in the common schema that has no
        // population.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("project.xml"));
            z.write(Files.readAllBytes(Path.of("../example/k2_ref/project.xml")));
            z.putNextEntry(new ZipEntry("lu.xml"));
            z.write(Files.readString(Path.of("../example/k2_ref/lu.xml")).replace("</LogicalUnit>",
                    "<Table name=\"notes\" schema=\"common\"><Column name=\"note\" type=\"TEXT\"/></Table></LogicalUnit>").getBytes());
        }
        String jar = artifacts.resolve("ludb.jar").toString();
        try {
            List<Map<String, Object>> r = run("deploy k2_ref with jar '" + jar + "' zip_file '" + zip + "'", "ref_sync_wait tables='country,notes'");
            // Both tables come back once each, country then notes.
            assertEquals(List.of("common.country", "common.notes"), rows(r, 1).stream().map(row -> row.get(0)).toList());
        } finally {
            // Redeploys the built ludbXMLs.zip so the original k2_ref is back, even when an
            // assertion above fails.
            assertEquals("", ok(run("deploy k2_ref with jar '" + jar + "' zip_file '" + artifacts.resolve("ludbXMLs.zip") + "'").get(0)));
        }
    }
}
