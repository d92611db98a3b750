/*
 * Tests the server's CDC, search, pub/sub, delta and job features against the shared TestServer,
 * mostly by sending command batches over HTTP with the admin cookie. Effects that arrive later,
 * such as search documents or consumer jobs, are polled with eventually, which fails after 15 s.
 * Topic contents are checked by draining them with a separate subscriber: a test drains a topic
 * once before acting, so the second drain holds only that action's messages. The static jwt is set
 * by login before any test, and every helper sends it. Several tests deploy extra LU types from
 * the example's lu.xml and the built ludb.jar.
 */
package com.jaltenor.fabric.cdc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltenor.cdbms.config.TableProperties;
import com.jaltenor.cdbms.finder.PartitionedDeltaService;
import com.jaltenor.cdbms.finder.TableProperty;
import com.jaltenor.cdbms.interfaces.pubsub.PubSubMessageAPI;
import com.jaltenor.cdbms.jobs.JobContainer;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobFactory;
import com.jaltenor.cdbms.jobs.JobStatus;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiResult;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.fabric.LocalDCDistribution.LocalDCDistributionJob;
import com.jaltenor.fabric.boot.TestServer;
import com.jaltenor.fabric.cdc.transaction.BufferedCdcTransaction;
import com.jaltenor.fabric.cdc.transaction.CdcTransactionMessage;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.encryption.Encryption;
import com.jaltenor.fabric.common.io.IoMessageSubscriber;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.basic.pubsub.PubSubDefaults;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.internalDb.InternalDb;
import com.jaltenor.search.LocalSearchEngine;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * CDC, search, pub/sub and delta jobs on the started server's example LU (Customer: CDC types
 * Search on customer and orders, Audit on orders; proactive, partitioned delta): one test per job
 * over HTTP, then the rules (a rolled-back transaction sends nothing, republish picks the right
 * tables, a delta for an unknown instance).
 */
class CdcJobsTest {
    /**
     * The parent of the working directory, the same root TestServer uses; the example lu.xml and
     * the built artifacts jar are read from under it.
     */
    private static final Path REPO = Path.of("..").toAbsolutePath().normalize();
    /**
     * Holds the "jwt=..." pair from login; it stays null until login runs, and every helper below
     * sends it as the Cookie header.
     */
    private static String jwt;

    /**
     * A failed authentication fails the whole class here rather than each test later.
     */
    @BeforeAll
    static void login() throws Exception {
        HttpResponse<String> r = TestServer.authenticate("admin", "admin");
        assertEquals(200, r.statusCode(), r.body());
        jwt = TestServer.jwtCookie(r);
    }

    /**
     * Other test classes share the server: the example instances this class changed are deleted, so
     * they are synced again from the source.
     */
    @AfterAll
    static void dropChangedInstances() throws Exception {
        // Per-command errors land in the results array and are not checked, so an instance that
        // was never fetched does not fail the teardown.
        session("DELETE_INSTANCE Customer.1", "DELETE_INSTANCE Customer.2");
    }

    /**
     * Runs the commands on one session; returns each result (resultSet rows, or rowsAffected).
     */
    private static JsonArray session(String... commands) throws Exception {
        // Throws AssertionError only when the HTTP status is not 200; a failing command still
        // returns 200 and reports its error inside its own result object.
        return TestServer.session(jwt, commands);
    }

    /**
     * The rows (objects by column) of one command.
     */
    private static JsonArray rows(String command) throws Exception {
        // Unlike TestServer.command, this asks for JSON, so the body parses as an array with one
        // object per row keyed by column name, which callers read with get("Status"), get("Delta")
        // and so on.
        HttpResponse<String> r = TestServer.send(TestServer.request("fabric-command?command="
                + URLEncoder.encode(command, StandardCharsets.UTF_8)).header("Cookie", jwt).header("Accept", "application/json"));
        assertEquals(200, r.statusCode(), command + " -> " + r.body());
        return JsonParser.parseString(r.body()).getAsJsonArray();
    }

    /**
     * Returns null for a successful result instead of asserting, so tests write assertEquals(null,
     * error(...)) to require success and contains(...) to check a failure.
     */
    private static String error(JsonElement result) {
        JsonObject o = result.getAsJsonObject();
        return o.has("error") ? o.getAsJsonObject("error").get("message").getAsString() : null;
    }

    /**
     * Works like TestServer.await but polls every 100 ms. The deadline is checked only after a
     * false result, so a condition that already holds returns at once.
     */
    private static void eventually(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Util.sleep(100);
        }
    }

    /**
     * Matches text anywhere in the JSON of the result rows, column names included. rows throws a
     * checked exception, so it runs inside Util.rte to fit the BooleanSupplier.
     */
    private static boolean searchHas(String query, String table, String text) {
        return Util.rte(() -> rows("SEARCH '" + query + "' IN Customer." + table).toString().contains(text));
    }

    /**
     * The CDC messages queued on the topic, read by a subscriber of the test (the topic then has none).
     */
    private static List<Map<String, Object>> drain(String topic) throws Exception {
        List<Map<String, Object>> messages = new ArrayList<>();
        // Each call opens its own session on the default_pubsub interface, closed by
        // try-with-resources.
        try (IoSession s = new PubSubMessageAPI().createSession("default_pubsub", new HashMap<>())) {
            // The 300 ms poll timeout limits how long receiveBatch waits when the topic has
            // nothing queued.
            IoMessageSubscriber sub = s.subscriber(Util.map(PubSubDefaults.TOPIC.getName(), topic, PubSubDefaults.POLL_TIMEOUT.getName(), 300L));
            for (IoMessageSubscriber.RecordBatch batch : sub.receiveBatch()) {
                // Each record value is a JSON string parsed into a map; tests read keys such as
                // table, columns, op, kind, iid and republish from it.
                batch.forEach(r -> messages.add(com.jaltenor.fabric.common.Json.get().fromJson((String) r.value())));
            }
            // Committing marks the records read as consumed, so a later drain on the same topic
            // starts after them; this is why tests drain a topic before acting.
            s.commit();
            sub.close();
        }
        return messages;
    }

    /**
     * Waits until the Search consumer job runs and reads its topic in its group.
     */
    private static void searchConsumerRuns() {
        // First wait: a CDC_TRANSACTION_CONSUMER job whose uid is Search must be IN_PROCESS.
        eventually(() -> JobsApi.status(JobEntity.JobType.CDC_TRANSACTION_CONSUMER).jobs().stream()
                .anyMatch(j -> "Search".equals(j.getEntity().getUid()) && j.getEntity().getStatus() == JobStatus.IN_PROCESS), "the Search consumer");
        // Second wait: the broker must list the Search_gid group. Waiting for both means later
        // checks find the consumer reading its topic, not merely started.
        eventually(() -> Util.rte(() -> {
            try (IoSession s = new PubSubMessageAPI().createSession("default_pubsub", new HashMap<>())) {
                return s.listGroups().contains("Search_gid");
            }
        }), "the Search consumer group");
    }

    @Test
    void deployStartsTheSearchConsumerAndSendsTheCdcSchema() throws Exception {
        searchConsumerRuns();
        eventually(() -> LocalSearchEngine.get().fields("Customer.customer") != null, "the schema of Customer.customer");
        // Copying the key set into a list checks the column order of customer, iid first; orders
        // is compared as a Set, so its order is not checked.
        assertEquals(List.of("iid", "first_name", "last_name", "email"), List.copyOf(LocalSearchEngine.get().fields("Customer.customer").keySet()));
        assertEquals(Set.of("iid", "order_date", "order_status"), LocalSearchEngine.get().fields("Customer.orders").keySet());
    }

    @Test
    void redeploySendsTheCdcSchemaChanges() throws Exception {
        searchConsumerRuns();
        String lu = Files.readString(REPO.resolve("example/Customer/lu.xml"));
        String jar = REPO.resolve("001_fabric/target/artifacts/Customer/ludb.jar").toString();
        // Deploys a new LU type, CdcTwo, from an unchanged copy of the example, so its first
        // schema includes email.
        assertEquals(null, error(session("deploy CdcTwo with jar '" + jar + "' zip_file '" + zip("two", lu, null) + "'").get(0)));
        eventually(() -> LocalSearchEngine.get().fields("CdcTwo.customer") != null
                && LocalSearchEngine.get().fields("CdcTwo.customer").containsKey("email"), "the first CDC schema");
        // Drops email from the CDC columns. If lu.xml does not contain this exact attribute text,
        // replace changes nothing and the wait at the redeploy times out.
        String fewer = lu.replace("columns=\"first_name,last_name,email\"", "columns=\"first_name,last_name\"");
        assertEquals(null, error(session("deploy CdcTwo with jar '" + jar + "' zip_file '" + zip("two", fewer, null) + "'").get(0)));
        // fields() gave non-null at the earlier wait, so this check cannot hit a null map.
        eventually(() -> !LocalSearchEngine.get().fields("CdcTwo.customer").containsKey("email"), "the CDC schema update");
        assertTrue(LocalSearchEngine.get().fields("CdcTwo.customer").containsKey("last_name"));
    }

    /**
     * An LU package of the example's project file, the LU file and, when given, one flow.
     */
    private static Path zip(String name, String luXml, String flow) throws Exception {
        // A new temp directory per call keeps zips that share a name apart. The flow goes under
        // broadway/topics.flow, and the topic-actor test later runs it as CdcBw.topics.
        return TestServer.luPackage(Files.createTempDirectory("cdc").resolve(name + ".zip"), luXml,
                flow == null ? Map.of() : Map.of("broadway/topics.flow", flow));
    }

    @Test
    void syncAndWritesPublishToEachCdcTypeAndSearchFindsThem() throws Exception {
        // Empties the Audit topic so the drain below sees only this transaction's messages.
        drain("Audit");
        // One transaction over instance 1 updates a customer, inserts order 13 and deletes order
        // 10.
        JsonArray r = session("GET Customer.1", "BEGIN", "UPDATE customer SET email='ada@engine.org' WHERE customer_id=1",
                "INSERT INTO orders VALUES (13, 1, '2024-06-01', 'PACKED')", "DELETE FROM orders WHERE order_id=10", "COMMIT");
        r.forEach(e -> assertEquals(null, error(e)));
        eventually(() -> searchHas("email:engine.org", "customer", "Ada"), "the updated customer");
        eventually(() -> searchHas("PACKED", "orders", "2024-06-01"), "the inserted order");
        // The deleted order's status must no longer be found, so deletes reach the index as well
        // as inserts.
        assertFalse(searchHas("SHIPPED", "orders", "SHIPPED"), "the deleted order is still found");
        // the Audit type gets the orders rows only, with its column
        List<Map<String, Object>> audit = drain("Audit");
        assertFalse(audit.isEmpty());
        // Audit covers only orders with the order_status column, so the customer update must not
        // appear in its messages.
        assertTrue(audit.stream().allMatch(m -> "orders".equals(m.get("table")) && List.of("order_status").equals(m.get("columns"))), audit.toString());
        assertTrue(audit.stream().anyMatch(m -> "DELETE".equals(m.get("op"))) && audit.stream().anyMatch(m -> "INSERT".equals(m.get("op"))));
        // AS JSON returns one row whose json column carries the raw search response; total 1 means
        // exactly one customer matched.
        String json = rows("SEARCH 'ada' IN Customer.(customer) AS JSON").get(0).getAsJsonObject().get("json").getAsString();
        assertTrue(json.contains("\"index\":\"Customer.customer\"") && json.contains("\"total\":1"), json);
    }

    @Test
    void rolledBackTransactionSendsNothing() throws Exception {
        // The first transaction rolls back and the second commits, in one session.
        JsonArray r = session("GET Customer.1", "BEGIN", "UPDATE customer SET last_name='RolledBack' WHERE customer_id=1", "ROLLBACK",
                "BEGIN", "UPDATE orders SET order_date='2030-01-01' WHERE order_id=11", "COMMIT");
        r.forEach(e -> assertEquals(null, error(e)));
        // Waiting for the later committed change shows the consumer got past the rolled-back one.
        // Only then is the absence check below meaningful rather than a race.
        eventually(() -> searchHas("2030-01-01", "orders", "2030"), "the committed change");
        assertFalse(searchHas("RolledBack", "customer", "RolledBack"));
        // the transaction itself: a rollback drops what was written
        List<List<CdcTransactionMessage>> published = new ArrayList<>();
        // The publisher collects each batch handed to it, so an empty list after rollback means
        // nothing was published.
        BufferedCdcTransaction tx = new BufferedCdcTransaction(published::add);
        tx.begin();
        tx.write(new CdcTransactionMessage.Builder().lu("Customer").addCdcType("Search").build());
        tx.rollback();
        assertTrue(published.isEmpty());
    }

    @Test
    void republishPicksTheRightTables() throws Exception {
        LUType lut = Fabric.getTypeByName("Customer");
        // With only the type given, the tables are those of every CDC type: customer and orders.
        assertEquals(Set.of("customer", "orders"), CdcRepublishInstanceData.from(lut).getCdcTables());
        // Null tables with type Audit give Audit's tables only, which is orders.
        assertEquals(Set.of("orders"), CdcRepublishInstanceData.from(null, List.of("Audit"), lut).getCdcTables());
        // A table the type does not cover yields an empty set, not an error.
        assertEquals(Set.of(), CdcRepublishInstanceData.from(List.of("customer"), List.of("Audit"), lut).getCdcTables());
        // An unknown type also yields an empty set rather than failing.
        assertEquals(Set.of(), CdcRepublishInstanceData.from(null, List.of("NoSuchType"), lut).getCdcTables());

        // Fetches instance 2 so there is data to republish; the drain after it discards earlier
        // Audit messages.
        session("GET Customer.2");
        drain("Audit");
        // Handled counts the instances republished, one here.
        assertEquals(1, rows("CDC_REPUBLISH_INSTANCE Customer.2 TYPES='Audit'").get(0).getAsJsonObject().get("Handled").getAsInt());
        List<Map<String, Object>> audit = drain("Audit");
        assertTrue(audit.stream().anyMatch(m -> "DATA".equals(m.get("kind")) && Boolean.TRUE.equals(m.get("republish"))), audit.toString());
        // Every DATA message must be for orders and instance 2, because Audit covers orders only.
        assertTrue(audit.stream().filter(m -> "DATA".equals(m.get("kind"))).allMatch(m -> "orders".equals(m.get("table")) && "2".equals(m.get("iid"))));

        rows("CDC_REPUBLISH_SCHEMA Customer TYPES='Audit'");
        List<Map<String, Object>> schema = drain("Audit");
        // The map's toString prints entries as name=value, so this checks that the schema messages
        // name orders and never customer.
        assertTrue(schema.stream().anyMatch(m -> "SCHEMA".equals(m.get("kind")) && m.toString().contains("name=orders") && !m.toString().contains("name=customer")), schema.toString());
        // order_items is not a CDC table of the example, so the command reports an error instead
        // of republishing nothing.
        assertTrue(error(session("CDC_REPUBLISH_INSTANCE Customer.2 TABLES='order_items'").get(0)).contains("not valid cdc table"));
    }

    @Test
    void deltaIsListedAndAppliedByTheNextGet() throws Exception {
        // Syncs instance 2 first, so the asynchronous write below applies to an existing instance.
        session("GET Customer.2");
        // With ASYNC_TRX on, the committed update is held as a pending delta, which SHOW_DELTA
        // then lists as one entry.
        JsonArray r = session("SET ASYNC_TRX=true", "BEGIN", "GET Customer.2", "UPDATE Customer.customer SET email='alan@bletchley.uk' WHERE customer_id=2", "COMMIT");
        r.forEach(e -> assertEquals(null, error(e)));
        JsonArray delta = rows("SHOW_DELTA Customer.2");
        assertEquals(1, delta.size());
        assertTrue(delta.get(0).getAsJsonObject().get("Delta").getAsString().contains("alan@bletchley.uk"));
        // The next GET applies the delta; result 1 is the SELECT, whose first row holds the new
        // email.
        JsonArray after = session("GET Customer.2", "SELECT email FROM Customer.customer");
        assertEquals("alan@bletchley.uk", after.get(1).getAsJsonObject().getAsJsonObject("resultSet").getAsJsonArray("rows").get(0).getAsJsonArray().get(0).getAsString());
        // Applying the delta removes it from the list.
        assertEquals(0, rows("SHOW_DELTA Customer.2").size());
        eventually(() -> searchHas("bletchley", "customer", "Turing"), "the applied delta in the search index");
    }

    @Test
    void deltaForAnUnknownInstanceStaysPendingAndCountsFailedSyncs() throws Exception {
        // Instance 999 is not in the source, so it starts with no delta.
        assertEquals(0, rows("SHOW_DELTA Customer.999").size());
        // The results are not checked; the test only needs the delta this leaves behind.
        session("SET ASYNC_TRX=true", "BEGIN", "GET Customer.999", "UPDATE Customer.customer SET email='nobody@x' WHERE customer_id=999", "COMMIT");
        assertEquals(1, rows("SHOW_DELTA Customer.999").size());
        // The GET fails because the source has no such instance, and the delta is not applied.
        assertTrue(error(session("GET Customer.999").get(0)).contains("not found"));
        // That one failed sync is counted, and the delta stays pending.
        assertEquals(1, PartitionedDeltaService.getInstance().getSyncRetriesNum("Customer", "999"));
        assertEquals(1, rows("SHOW_DELTA Customer.999").size());
        // Clears the delta, which also resets the retry count to zero, so the class leaves no
        // state for instance 999.
        PartitionedDeltaService.getInstance().deleteAllIidUpdates("Customer", "999");
        assertEquals(0, PartitionedDeltaService.getInstance().getSyncRetriesNum("Customer", "999"));
    }

    @Test
    void streamSyncGeneratesAFinderConfigurationThatValidates() throws Exception {
        // An empty temp file that GENERATE then fills with the finder configuration.
        Path file = Files.createTempFile("iidf", ".xml");
        JsonArray r = rows("STREAM_SYNC Customer ACTION='GENERATE' FILE_NAME='" + file + "'");
        assertEquals("SUCCESS", r.get(0).getAsJsonObject().get("Status").getAsString(), r.toString());
        assertEquals("SUCCESS", rows("STREAM_SYNC Customer ACTION='VALIDATE' FILE_NAME='" + file + "'").get(0).getAsJsonObject().get("Status").getAsString());
        assertFalse(Encryption.Type.LEGACY_RIJNDEAL256.isActive());
        // The table properties of orders place it under customer, joined on customer_id.
        TableProperty orders = TableProperties.getTestInstance().getTablePropertyListForLu("Customer", TableProperties.buildKey("orders", "Customer")).getFirst();
        assertFalse(orders.isRoot());
        assertEquals(List.of("customer_id"), orders.getLocalParentKeys());
        assertEquals("customer", orders.getParentTables().values().iterator().next().getTableName());
        // Replacing the generated file with a hand-written nested-table file makes VALIDATE report
        // FAILED.
        Files.writeString(file, "<lu name=\"Customer\"><table name=\"customer\"><table name=\"orders\"/></table></lu>");
        assertEquals("FAILED", rows("STREAM_SYNC Customer ACTION='VALIDATE' FILE_NAME='" + file + "'").get(0).getAsJsonObject().get("Status").getAsString());
    }

    @Test
    void topicActorsAdministerTheInMemoryBroker() throws Exception {
        // The flow lists and describes the Search_gid group, so the Search consumer must have
        // joined first.
        searchConsumerRuns();
        // Stages run in order: create bw_topic with 2 partitions, raise it to 3, then four read
        // actors whose results the outputs map exposes.
        String flow = """
                {"stages": [
                  {"name": "Create", "actors": [{"name": "Create", "type": "CreateTopic", "inputs": {"interface": "default_pubsub", "topic": "bw_topic", "partitions": 2, "replication": 1, "retention": 60000}}]},
                  {"name": "Alter", "actors": [{"name": "Alter", "type": "AlterTopic", "inputs": {"interface": "default_pubsub", "topic": "bw_topic", "partitions": 3}}]},
                  {"name": "Read", "actors": [
                    {"name": "Topics", "type": "ListTopics", "inputs": {"interface": "default_pubsub"}},
                    {"name": "Describe", "type": "DescribeTopic", "inputs": {"interface": "default_pubsub", "topic": "bw_topic"}},
                    {"name": "Groups", "type": "ListGroups", "inputs": {"interface": "default_pubsub"}},
                    {"name": "Group", "type": "DescribeGroup", "inputs": {"interface": "default_pubsub", "groupId": "Search_gid"}}]}],
                 "outputs": {"topics": "Topics.topics", "partitions": "Describe.partitionsCount", "groups": "Groups.groups", "group": "Group.groupDescription"}}""";
        // The deployed copy has no Cdc elements and no proactive flag, so CdcBw takes no part in
        // CDC and only its flow is exercised.
        String lu = Files.readString(REPO.resolve("example/Customer/lu.xml")).replaceAll("<Cdc [^>]*/>", "").replace(" proactive=\"true\"", "");
        Path zip = zip("bw", lu, flow);
        String jar = REPO.resolve("001_fabric/target/artifacts/Customer/ludb.jar").toString();
        assertEquals(null, error(session("deploy CdcBw with jar '" + jar + "' zip_file '" + zip + "'").get(0)));
        JsonObject out = rows("broadway CdcBw.topics").get(0).getAsJsonObject();
        assertTrue(out.get("topics").toString().contains("bw_topic") && out.get("topics").toString().contains("Search"), out.toString());
        // The describe runs after AlterTopic, so the count is 3, not the 2 it was created with.
        assertEquals(3, out.get("partitions").getAsInt());
        assertTrue(out.get("groups").toString().contains("Search_gid"));
        assertTrue(out.get("group").toString().contains("\"topic\":\"Search\""), out.toString());
        // A second run fails at CreateTopic because bw_topic now exists.
        assertTrue(error(session("broadway CdcBw.topics").get(0)).contains("already exists"));
    }

    @Test
    void localDcDistributionJobRunsTheCommandInItsDataCentre() throws Exception {
        // as FabricBoot registers it when DISTRIBUTE_LOCAL_DC_ONLY is on
        JobFactory.INSTANCE.register(new JobContainer(JobEntity.JobType.LOCAL_DC_DISTRIBUTION, LocalDCDistributionJob::new));
        // Registers the job type first, then starts a DC1 job with a parameterised command; params
        // is a JSON array bound to the ? placeholder.
        JobsApiResult dc1 = JobsApi.start(JobEntity.JobType.LOCAL_DC_DISTRIBUTION, "dc1", null,
                Util.map("command", "CREATE ROLE ?", "dc", "DC1", "params", "[\"dc1_job_role\"]"), null, null, false);
        // DC2 has no live node here, so this job is expected to fail.
        JobsApiResult dc2 = JobsApi.start(JobEntity.JobType.LOCAL_DC_DISTRIBUTION, "dc2", null,
                Util.map("command", "CDC_REPUBLISH_SCHEMA Customer", "dc", "DC2"), null, null, false);
        String uid1 = dc1.jobs().getFirst().getEntity().getUid();
        String uid2 = dc2.jobs().getFirst().getEntity().getUid();
        // The DC1 run is expected to reach PROCESSED within the deadline.
        eventually(() -> JobsApi.status(JobEntity.JobType.LOCAL_DC_DISTRIBUTION, "dc1", uid1).jobs().getFirst().getEntity().getStatus() == JobStatus.PROCESSED, "the DC1 run");
        // The DC2 run records an error naming the missing live node.
        eventually(() -> JobsApi.status(JobEntity.JobType.LOCAL_DC_DISTRIBUTION, "dc2", uid2).jobs().getFirst().getEntity().getErrorMsg() != null
                && JobsApi.status(JobEntity.JobType.LOCAL_DC_DISTRIBUTION, "dc2", uid2).jobs().getFirst().getEntity().getErrorMsg().contains("No ALIVE node"), "the DC2 failure");
        // the DC1 run bound the command's parameter
        rows("DROP ROLE dc1_job_role");
    }

    @Test
    void dropLutypeRemovesItsSearchDocuments() throws Exception {
        String jar = REPO.resolve("001_fabric/target/artifacts/Customer/ludb.jar").toString();
        String lu = Files.readString(REPO.resolve("example/Customer/lu.xml"));
        // Deploys CdcDrop and fetches instance 1 in one session, so both must succeed before the
        // search wait.
        session("deploy CdcDrop with jar '" + jar + "' zip_file '" + zip("drop", lu, null) + "'", "GET CdcDrop.1").forEach(e -> assertEquals(null, error(e)));
        eventually(() -> Util.rte(() -> rows("SEARCH 'Lovelace' IN CdcDrop.customer").size() == 1), "the instance's documents");
        rows("DROP LUTYPE CdcDrop");
        // After the drop, both index schemas of the type must be gone.
        eventually(() -> LocalSearchEngine.get().fields("CdcDrop.customer") == null && LocalSearchEngine.get().fields("CdcDrop.orders") == null, "the drop");
        assertEquals(0, rows("SEARCH 'Lovelace' IN CdcDrop.customer").size());
    }

    @Test
    void republishWithDropTableDeletesOnlyThatTablesDocuments() throws Exception {
        String jar = REPO.resolve("001_fabric/target/artifacts/Customer/ludb.jar").toString();
        String lu = Files.readString(REPO.resolve("example/Customer/lu.xml"));
        // Deploys CdcRepub and fetches both instances, whose orders total three documents.
        session("deploy CdcRepub with jar '" + jar + "' zip_file '" + zip("repub", lu, null) + "'", "GET CdcRepub.1", "GET CdcRepub.2")
                .forEach(e -> assertEquals(null, error(e)));
        eventually(() -> Util.rte(() -> rows("SEARCH '*' IN CdcRepub.orders").size() == 3), "the orders of both instances");
        // DROP_TABLE deletes the orders documents and republishes only the orders schema.
        rows("CDC_REPUBLISH_SCHEMA CdcRepub TABLES='orders' DROP_TABLE=true");
        eventually(() -> Util.rte(() -> rows("SEARCH '*' IN CdcRepub.orders").isEmpty()), "the orders deleted");
        // Customer documents are untouched: one per instance.
        assertEquals(2, rows("SEARCH '*' IN CdcRepub.customer").size());
        // The orders schema is sent again with the same fields after the drop.
        assertEquals(Set.of("iid", "order_date", "order_status"), LocalSearchEngine.get().fields("CdcRepub.orders").keySet());
    }

    /**
     * With DISTRIBUTE_LOCAL_DC_ONLY on, a distributed command runs in this node's data centre (DC1),
     * and a LOCAL_DC_DISTRIBUTION job takes it to each other one (DC2, a node that is down).
     */
    @Test
    void localDcOnlyDistributionRunsHereAndStartsAJobPerOtherDc() throws Exception {
        // Registers the job type as in the previous test.
        JobFactory.INSTANCE.register(new JobContainer(JobEntity.JobType.LOCAL_DC_DISTRIBUTION, LocalDCDistributionJob::new));
        // The cluster's node table in the CDBMS keyspace.
        String nodes = ClusterUtil.getCdbmsKeyspace() + ".nodes";
        // Turns on DISTRIBUTE_LOCAL_DC_ONLY through global config overrides; the finally block
        // removes it again.
        rows("SET_GLOBAL CONFIG_OVERRIDES_ADD='{\"driverproperties.DISTRIBUTE_LOCAL_DC_ONLY\":\"true\"}'");
        // Adds a DEAD node in DC2 with heartbeat 0, so DC2 exists but has no live node to run
        // commands.
        InternalDb.instance.execute("INSERT INTO " + nodes + " (node_id, dc, effective_ip, ips, logical_ids, status, heartbeat_time) VALUES "
                + "(?, ?, ?, ?, ?, ?, ?)", List.of("dc2-node", "DC2", "127.0.0.2", "[]", "[]", "DEAD", 0));
        try {
            rows("CREATE ROLE dc_role");
            rows("CREATE USER dc_user WITH PASSWORD 'dc1'");
            // Sends a command with ? placeholders and a URL-encoded JSON array of two values as
            // params.
            HttpResponse<String> r = TestServer.send(TestServer.request("fabric-command?command=ASSIGN%20ROLE%20%3F%20TO%20USER%20%3F"
                    + "&params=%5B%22dc_role%22%2C%22dc_user%22%5D").header("Cookie", jwt));
            assertEquals(200, r.statusCode(), r.body());
            rows("DROP ROLE dc_role");
            // The second drop fails, so the first one ran here, in this node's data centre.
            assertTrue(error(session("DROP ROLE dc_role").get(0)).contains("Role dc_role doesn't exist"));
            // the jobs that sessions started keep the command's parameters; CLUSTER_STATUS, whose
            // distributor has no session, starts none
            rows("CLUSTER_STATUS");
            // Only jobs named DC2 count, which leaves out those named dc2 in the other test
            // because equals is case-sensitive. Sorting removes any dependence on start order, and
            // each entry joins command, params and dc.
            assertEquals(List.of("ASSIGN ROLE ? TO USER ? [\"dc_role\",\"dc_user\"] DC2", "DROP ROLE dc_role [] DC2"), JobsApi.status(JobEntity.JobType.LOCAL_DC_DISTRIBUTION).jobs()
                    .stream().filter(j -> j.getEntity().getName().equals("DC2")).map(j -> j.getEntity().getArguments())
                    .map(a -> a.get("command") + " " + a.get("params") + " " + a.get("dc")).sorted().toList());
        } finally {
            // Removes the fake node and the override even when an assertion failed, so other tests
            // see a single data centre.
            InternalDb.instance.execute("DELETE FROM " + nodes + " WHERE node_id = ?", List.of("dc2-node"));
            rows("SET_GLOBAL CONFIG_OVERRIDES_REMOVE='{\"driverproperties.DISTRIBUTE_LOCAL_DC_ONLY\":\"\"}'");
        }
    }
}
