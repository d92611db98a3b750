/*
 * Runs the catalog endpoints and the interface schema logic against the test server, in a fixed
 * order, because the tests share catalog versions on one graph. BeforeAll points the projectDir
 * property at a temporary project and logs in once as admin; all requests then send that JWT
 * cookie. Most tests start a crawl through `crawl`, which waits for the crawler and returns the
 * version it wrote, and then compare reads and deltas across those versions. The cycles test also
 * writes a hand-built platform into the graph directly, and the last test cleans the whole graph.
 */
package com.jaltenor.fabric.session.managedbean.catalog;

import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobStatus;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.shared.GlobalProperties;
import com.jaltenor.discovery.graph.CatalogGraph;
import com.jaltenor.discovery.schema.model.impl.ConcreteClassNode;
import com.jaltenor.discovery.schema.model.impl.ConcreteDataPlatform;
import com.jaltenor.discovery.schema.model.impl.ConcreteDataset;
import com.jaltenor.discovery.schema.model.impl.ConcreteSchemaNode;
import com.jaltenor.fabric.boot.TestServer;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.interfaceSchema.InterfaceSchemaLogic;
import com.jaltenor.fabric.interfaceSchema.SchemaStringify;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The catalog jobs through the endpoints FabricBoot registers: the crawl of the example project,
 * the catalog reads and their version deltas, the discovery rules, manual changes, artifacts,
 * cycles and ranks, and the interface schema of the example's crm interface.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CatalogTest {
    /**
     * Id prefix of the crawled fabric schema Customer; the dataset, class and field ids below
     * extend it with ".dataset:...", ".class:...", ".field:...".
     */
    private static final String SCHEMA = "dataPlatform:fabric.schema:Customer";
    private static String jwt;
    /**
     * Temporary project directory, published as projectDir for the server.
     */
    private static Path project;
    /**
     * The project's Discovery Mtable folder, where the artifacts and classification CSVs are
     * written.
     */
    private static Path mtables;

    @BeforeAll
    static void login() throws Exception {
        project = Files.createTempDirectory("catalog-project");
        mtables = Files.createDirectories(project.resolve("Implementation/SharedObjects/Interfaces/Discovery/Mtable"));
        // Set before any crawl, so that artifact and classification files land in the temporary
        // project; cleared in AfterAll.
        System.setProperty("projectDir", project.toString());
        jwt = TestServer.jwtCookie(TestServer.authenticate("admin", "admin"));
    }

    @AfterAll
    static void done() {
        System.clearProperty("projectDir");
    }

    @Test
    @Order(1)
    void crawlAndRead() throws Exception {
        long v = crawl();
        // The catalog list puts the newest version first, so its first entry is the crawl just
        // made.
        assertEquals(v, ((Number) ((Map<?, ?>) list(get("catalog")).get(0)).get("version")).longValue());
        assertEquals("dataPlatform:fabric", id(list(get("catalog/" + v)).get(0)));
        assertTrue(ids(list(get("catalog/latest/fabric"))).contains(SCHEMA));
        // propertiesToInclude=pk trims each model to that one property, which the size check of 1
        // confirms.
        List<Object> tree = list(get("catalog/" + v + "/fabric/Customer?propertiesToInclude=pk"));
        Map<?, ?> pk = model(tree, SCHEMA + ".dataset:order_items.class:order_items.field:line_no");
        assertEquals(true, value(pk, "pk"));
        assertEquals(1, ((Map<?, ?>) pk.get("properties")).size());
        // Searches relations with fkTableName ORDERS; exactly one relation, orders to customer,
        // matches, and it carries its population.
        List<Object> refs = list(post("catalog/" + v + "/search-graph", "{\"input\":[\"\"],\"type\":[\"relation\"],\"advanced\":{\"fkTableName\":\"ORDERS\"}}"));
        assertEquals(List.of(SCHEMA + ".dataset:orders.class:orders.refersTo:customer"), ids(refs));
        assertEquals("orders_pop", value((Map<?, ?>) refs.get(0), "population"));
        Map<?, ?> status = map(get("catalog/discovery-status?interfaceName=fabric"));
        assertEquals(v, ((Number) ((Map<?, ?>) status.get("discovery")).get("versionNumber")).longValue());
        assertTrue(((Map<?, ?>) status.get("stages")).containsKey("crawler"));
        // With the crawl finished no crawler is running, and starting one without a dataPlatform
        // gets 400.
        assertTrue(list(get("catalog/running-crawlers")).isEmpty());
        assertEquals(400, send(request("catalog/start-crawler-job")).statusCode());
    }

    @Test
    @Order(2)
    void rulesAndVersionDelta() throws Exception {
        assertTrue(map(get("catalog/load-baseline-setup")).get("dataPlatforms").toString().contains("fabric"));
        long without;
        // The finally block saves an empty setup again, so later crawls include order_items even
        // when an assertion here fails.
        try {
            // Excludes the order_items table of Customer, so the next crawl writes a version
            // without it.
            post("catalog/save-discovery-setup", "{\"dataPlatforms\":{\"fabric\":{\"tables\":{\"Customer\":{\"include\":false,\"list\":[\"order_items\"]}}}}}");
            assertTrue(get("catalog/load-discovery-setup").contains("order_items"));
            without = crawl();
        } finally {
            post("catalog/save-discovery-setup", "{}");
        }
        long with = crawl();
        // Delta from the version without the table to the one with it: the price field is added
        // and nothing is removed; the reversed range below lists the dataset as removed.
        Map<?, ?> delta = map(get("catalog/" + without + ".." + with + "/fabric/Customer"));
        assertTrue(ids((List<?>) delta.get("added")).contains(SCHEMA + ".dataset:order_items.class:order_items.field:price"));
        assertTrue(((List<?>) delta.get("removed")).isEmpty());
        assertTrue(ids((List<?>) map(get("catalog/" + with + ".." + without + "/fabric/Customer")).get("removed")).contains(SCHEMA + ".dataset:order_items"));
        // At platform level, with no schema in the path, the delta between these versions is empty
        // in all three lists.
        assertEquals(Map.of("added", List.of(), "removed", List.of(), "updated", List.of()), map(get("catalog/" + without + "..latest/fabric")));
        // A JSON array in place of the setup object makes the save fail with 500.
        assertEquals(500, send(request("catalog/save-discovery-setup").POST(HttpRequest.BodyPublishers.ofString("[1]"))).statusCode());
    }

    @Test
    @Order(3)
    void unknownVersionOrPlatform() throws Exception {
        long latest = crawl();
        // Unknown platforms and versions read as empty lists, not as errors.
        assertEquals(List.of(), list(get("catalog/latest/nosuch")));
        assertEquals(List.of(), list(get("catalog/" + latest + "/nosuch/Customer")));
        assertEquals(List.of(), list(get("catalog/" + (latest + 10))));
        // A delta range that ends past the newest version fails with 500 and says "greater than
        // max version".
        HttpResponse<String> r = send(request("catalog/1.." + (latest + 10)));
        assertEquals(500, r.statusCode());
        assertTrue(r.body().contains("greater than max version"), r.body());
        assertTrue(send(request("catalog/properties/" + latest + "/nosuch")).body().contains("is not in version"));
        // find-cycles on an unknown schema fails with 500, instead of an empty list.
        assertEquals(500, send(request("catalog/" + latest + "/fabric/NoSuch/find-cycles")).statusCode());
    }

    @Test
    @Order(4)
    void manualChangesArtifactsAndClassification() throws Exception {
        String field = SCHEMA + ".dataset:orders.class:orders.field:order_status";
        // Two crawls give an older version to diff against the base version that the manual change
        // edits.
        long older = crawl();
        long base = crawl();
        // The save returns the job uuid as a JSON string; its status is already COMPLETED when
        // read next.
        String uuid = Json.get().fromJson(post("catalog/save-manual-changes", "{\"jsonSchemaArray\":[{\"id\":\"" + field + "\",\"description\":\"State\"}]}"));
        assertEquals("COMPLETED", map(get("catalog/manual-override-status?uuid=" + uuid)).get("status"));
        assertEquals("NOT_EXIST", map(get("catalog/manual-override-status?uuid=nosuch")).get("status"));
        // The manual change edits the base version in place, so older..base shows the description
        // updated to "State".
        Map<?, ?> delta = map(get("catalog/properties/" + older + ".." + base + "/" + field));
        assertEquals("State", ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) ((List<?>) delta.get("updated")).get(0)).get("changes")).get("description")).get("after"));
        // the discovery job started by the save writes a new version, which discovery-status shows
        TestServer.await("discovery job", () -> JobsApi.status(JobEntity.JobType.DATA_DISCOVERY_JOB, "DATA_DISCOVERY_JOB").jobs().get(0).getEntity().getStatus() == JobStatus.PROCESSED);
        Map<?, ?> discovery = (Map<?, ?>) map(get("catalog/discovery-status?interfaceName=fabric")).get("discovery");
        // That job adds exactly one version, base + 1, which keeps the description.
        assertEquals(base + 1, ((Number) discovery.get("versionNumber")).longValue());
        assertEquals("State", value(map(get("catalog/properties/" + (base + 1) + "/" + field)), "description"));

        // Artifact building answers "true" at once; the CSV is written afterwards.
        assertEquals("true", get("catalog/latest/build-catalog-artifacts?refersTo=true"));
        Path csv = mtables.resolve("catalog_field_info.csv");
        // Polls up to 100 times, 100 ms apart (about 10 s), until the CSV exists and mentions
        // order_items.
        for (int i = 0; i < 100 && !(Files.exists(csv) && Files.readString(csv).contains("order_items")); i++) Thread.sleep(100);
        assertTrue(Files.readString(csv).lines().anyMatch(l -> l.startsWith("fabric,Customer,orders,orders,customer_id,") && l.contains("Customer.CUSTOMER.CUSTOMER_ID")));

        // Seeds both profiling tables with only a header row, so the save below writes into known
        // files.
        Files.writeString(mtables.resolve("data_profiling.csv"), "name\n");
        Files.writeString(mtables.resolve("pii_profiling.csv"), "name\n");
        // The entry is named "data_profiling_EMAIL" with type data_profiling, and the row written
        // is "EMAIL": the type prefix is dropped from the name.
        post("catalog/save-classification", "{\"classification\":[{\"type\":\"data_profiling\",\"name\":\"data_profiling_EMAIL\",\"pattern\":\"@\",\"score\":0.9,\"pii\":true}]}");
        assertTrue(Files.readString(mtables.resolve("data_profiling.csv")).contains("\"EMAIL\",\"@\",0.9"));
        assertTrue(Files.readString(mtables.resolve("pii_profiling.csv")).contains("\"EMAIL\",true"));
        // the MTable endpoint reads the reloaded table, by key and case-insensitively
        assertEquals("[\"@\"]", post("columnByKey", "{\"mtableName\":\"data_profiling\",\"key\":{\"name\":\"email\"},\"column\":\"pattern\",\"caseInsensitive\":true}"));
    }

    @Test
    @Order(5)
    void cyclesAndRanks() throws Exception {
        // A hand-built platform: a and b refer to each other, c refers to itself, and d refers to
        // a without being part of a cycle.
        ConcreteDataPlatform dp = new ConcreteDataPlatform("cyclic", 1.0, "Test", "", "", "cyclic", null);
        ConcreteSchemaNode schema = new ConcreteSchemaNode("s", 1.0, "Test", "", "", "s");
        dp.contains(schema, 1.0, "Test", "");
        Map<String, ConcreteClassNode> classes = new HashMap<>();
        for (String t : List.of("a", "b", "c", "d")) {
            ConcreteDataset ds = new ConcreteDataset(t, 1.0, "Test", "", "", t);
            ConcreteClassNode c = new ConcreteClassNode(t, 1.0, "Test", "", "", t);
            ds.definedBy(c, 1.0, "Test", "");
            schema.contains(ds, 1.0, "Test", "");
            classes.put(t, c);
        }
        classes.get("a").refersTo(classes.get("b"), "b_id", "id", 1.0, "Test", "", "", null);
        classes.get("b").refersTo(classes.get("a"), "a_id", "id", 1.0, "Test", "", "", null);
        classes.get("c").refersTo(classes.get("c"), "parent", "id", 1.0, "Test", "", "", null);
        classes.get("d").refersTo(classes.get("a"), "a_id", "id", 1.0, "Test", "", "", null);
        // Writes the platform straight into the graph and gets back the version it was stored as.
        long v = CatalogGraph.INSTANCE.write(dp);
        String ds = "dataPlatform:cyclic.schema:s.dataset:";
        // The cycles found are the pair a, b and the self-reference c; d is left out because
        // nothing leads back to it.
        assertEquals(List.of(List.of(ds + "a", ds + "b"), List.of(ds + "c")), list(get("catalog/" + v + "/cyclic/s/find-cycles")));
        assertEquals(List.of(), list(get("catalog/" + v + "/fabric/Customer/find-cycles")));
        // The rank recommendation for Customer puts the customer dataset first.
        List<Object> rank = list(get("catalog/rank-recommendation/fabric/Customer"));
        assertEquals("customer", ((Map<?, ?>) rank.get(0)).get("datasetName"));
        // With data discovery on, the interface schema is read from the graph, which now holds both platforms.
        GlobalProperties.getInstance().ENABLE_DATA_DISCOVERY = true;
        try {
            // The schema common has no foreign keys, while the two foreign-key tables of Customer
            // are sorted, because the returned order is not relied on.
            assertEquals(List.of(), InterfaceSchemaLogic.INSTANCE.getFksList("fabric", null, "common", null));
            assertEquals(List.of("ORDERS", "ORDER_ITEMS"), InterfaceSchemaLogic.INSTANCE.getFksList("fabric", null, "Customer", null).stream().map(f -> (String) f.get("FKTABLE_NAME")).sorted().toList());
            // getTableInfo in "short" form returns the column names of orders in table order.
            assertEquals(List.of("order_id", "customer_id", "order_date", "order_status"),
                    InterfaceSchemaLogic.INSTANCE.getTableInfo("fabric", null, "Customer", "orders", null, null, null, "short", null));
        } finally {
            // Reset in finally, so later tests run with data discovery off even when an assertion
            // fails.
            GlobalProperties.getInstance().ENABLE_DATA_DISCOVERY = false;
        }
    }

    @Test
    @Order(6)
    void interfaceSchemaOfCrm() throws Exception {
        // Reads the crm interface of the example project; every table returned must be of type
        // TABLE.
        List<Map<String, Object>> tables = InterfaceSchemaLogic.INSTANCE.getTables("crm", null, "main", null, "example", null, null);
        assertTrue(tables.stream().map(t -> (String) t.get("TABLE_NAME")).toList().containsAll(List.of("customer", "orders", "order_items")));
        assertTrue(tables.stream().allMatch(t -> "TABLE".equals(t.get("TABLE_TYPE"))));
        List<Map<String, Object>> pks = InterfaceSchemaLogic.INSTANCE.getPksList("crm", null, "main", "example");
        // order_items has a two-column primary key; the names are sorted before comparing.
        assertEquals(List.of("line_no", "order_id"), pks.stream().filter(p -> "order_items".equals(p.get("TABLE_NAME")))
                .map(p -> (String) p.get("COLUMN_NAME")).sorted().collect(Collectors.toList()));
        String text = SchemaStringify.stringify("crm", "main", "example", null, SchemaStringify.SchemaFilter.NO_FILTER);
        // The DDL text uses tabs and newlines, and names its SQL dialect.
        assertTrue(text.contains("CREATE TABLE orders (\n\torder_id INTEGER,"), text);
        assertTrue(text.contains("PRIMARY KEY (customer_id)") && text.contains("SQLite dialect"), text);
    }

    @Test
    @Order(7)
    void cleanGraph() throws Exception {
        // Deleting the graph answers "true", after which both the version list and latest are
        // empty.
        assertEquals("true", send(request("catalog/clean-graph").DELETE()).body());
        assertEquals(List.of(), list(get("catalog")));
        assertEquals(List.of(), list(get("catalog/latest")));
    }

    /**
     * Starts a crawl of the project, waits for its end and returns the version it wrote.
     */
    private static long crawl() throws Exception {
        // The start call returns the job uuid as a JSON string.
        String uuid = Json.get().fromJson(get("catalog/start-crawler-job?dataPlatform=fabric"));
        String status = "";
        // Polls up to 300 times, 100 ms apart (about 30 s), and stops early on COMPLETED or ERROR;
        // the assertion below fails on ERROR or on a timeout.
        for (int i = 0; i < 300 && !status.equals("COMPLETED") && !status.equals("ERROR"); i++) {
            Thread.sleep(100);
            status = (String) map(get("catalog/crawler-status?interfaceName=fabric&uuid=" + uuid)).get("status");
        }
        assertEquals("COMPLETED", status);
        // The version number is read from discovery-status, because the crawler status doesn't
        // include it.
        Map<?, ?> discovery = (Map<?, ?>) map(get("catalog/discovery-status?interfaceName=fabric")).get("discovery");
        return ((Number) discovery.get("versionNumber")).longValue();
    }

    private static HttpRequest.Builder request(String path) throws Exception {
        // Every request carries the admin JWT cookie taken in BeforeAll.
        return TestServer.request(path).header("Cookie", jwt);
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return TestServer.send(request);
    }

    /**
     * Requires HTTP 200 and puts the path and body in the failure message.
     */
    private static String get(String path) throws Exception {
        HttpResponse<String> r = send(request(path));
        assertEquals(200, r.statusCode(), path + ": " + r.body());
        return r.body();
    }

    private static String post(String path, String json) throws Exception {
        // Sends the body as JSON, and like `get` requires 200.
        HttpResponse<String> r = send(request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
        assertEquals(200, r.statusCode(), path + ": " + r.body());
        return r.body();
    }

    private static List<Object> list(String json) {
        // Parses with the shared Json instance; the element types are whatever the parser builds,
        // which is why numbers are read through Number.
        return Json.get().fromJson(json);
    }

    private static Map<?, ?> map(String json) {
        return Json.get().fromJson(json);
    }

    private static String id(Object model) {
        return (String) ((Map<?, ?>) model).get("id");
    }

    private static List<String> ids(List<?> models) {
        return models.stream().map(CatalogTest::id).toList();
    }

    private static Map<?, ?> model(List<Object> models, String id) {
        // Fails the test with the missing id when no model matches.
        return (Map<?, ?>) models.stream().filter(m -> id.equals(id(m))).findFirst().orElseThrow(() -> new AssertionError(id + " not found"));
    }

    private static Object value(Map<?, ?> model, String property) {
        // Follows properties, then the named property, then its value; a property missing from the
        // model gives a NullPointerException, not an assertion message.
        return ((Map<?, ?>) ((Map<?, ?>) model.get("properties")).get(property)).get("value");
    }
}
