/*
 * setUp deploys k2_ws from v1.zip (category crm, with a helper graphit that only selects 1) and
 * creates a role; tearDown drops both. Each package is built by pack, which puts two graphits and
 * a flow next to LU_XML through TestServer.luPackage. The tests read and change that one
 * deployment with commands sent under the admin cookie. The WS_METHODS test ends by deploying
 * v1.zip again, so k2_ws is left at category crm.
 */
package com.jaltenor.cdbms.ws;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltenor.cdbms.dao.LUTypeInfoDao;
import com.jaltenor.fabric.boot.TestServer;
import com.jaltenor.fabric.common.Util;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The web-service LU (k2_ws) over HTTP: its deploy (all methods, or only those WS_METHODS names),
 * LIST WS, GRANT and REVOKE of a web-service name, a graphit rendered by the Graphit actor in a
 * flow, and a studio debug deploy (the built Customer LU from a project folder). It drops k2_ws, its
 * role and its debug LU when done.
 */
class WebServicesTest {

    /**
     * Absolute path of the built Customer jar, used by every deploy here and as the source of the
     * class files in the debug deploy.
     */
    private static final Path JAR = Path.of("target/artifacts/Customer/ludb.jar").toAbsolutePath();
    private static final String ROLE = "ws_test_callers";
    /**
     * One function of type WEBSERVICE in category orders; the crawl test expects its inputs to be
     * listed as "quantity,price".
     */
    private static final String LU_XML = """
            <LogicalUnit>
                <Function name="lineTotal" class="example.customer.CustomerFunctions" method="lineTotal" type="WEBSERVICE" category="orders"/>
            </LogicalUnit>""";
    /**
     * Exposed as an endpoint, so its file name, customer, becomes a web-service name; %s takes the
     * category. GET loads the instance given by the id parameter, and each nested code refers to
     * columns of the enclosing row through ${...}: customer_id picks the orders, and order_id
     * picks the items.
     */
    private static final String CUSTOMER_GRAPHIT = """
            {"exposeAsEndpoint": true, "category": "%s", "params": [{"name": "id", "dataType": "integer"}],
             "children": [
               {"code": "GET Customer.${id}"},
               {"name": "customer", "type": "object", "code": "SELECT customer_id, first_name, last_name FROM customer", "children": [
                 {"name": "id", "code": "customer_id"},
                 {"name": "name", "code": "SELECT ${first_name} || ' ' || ${last_name}"},
                 {"name": "orders", "type": "array", "code": "SELECT order_id, order_status FROM orders WHERE customer_id = ${customer_id} ORDER BY order_id",
                  "children": [{"name": "order", "code": "order_id"}, {"name": "status", "code": "order_status"},
                   {"name": "items", "type": "array", "code": "SELECT product, quantity FROM order_items WHERE order_id = ${order_id} ORDER BY line_no"}]}]}]}""";
    /**
     * A single Graphit actor renders the customer graphit with id taken from the flow argument;
     * the flow's doc output is that actor's result.
     */
    private static final String DOC_FLOW = """
            {"stages": [{"name": "Render", "actors": [{"name": "Doc", "type": "Graphit", "inputs": {"graphit": "customer", "id": {"link": "flowArgs.id"}}}]}],
             "outputs": {"doc": "Doc.result"}}""";

    /**
     * Holds the package zips of every test and the project folder of the debug deploy.
     */
    @TempDir
    static Path dir;
    private static String jwt;

    @BeforeAll
    static void setUp() throws Exception {
        jwt = TestServer.jwtCookie(TestServer.authenticate("admin", "admin"));
        // An empty wsMethods adds no WS_METHODS clause, so every method is deployed.
        ok(deploy(pack("v1.zip", "crm", "{\"children\": [{\"name\": \"n\", \"code\": \"SELECT 1\"}]}"), ""));
        ok("CREATE ROLE " + ROLE);
    }

    @AfterAll
    static void tearDown() throws Exception {
        ok("drop lutype k2_ws");
        ok("DROP ROLE " + ROLE);
    }

    /** The k2_ws package: the customer graphit endpoint of that category, a graphit that is no endpoint and the flow rendering the first. */
    private static Path pack(String name, String category, String helper) throws Exception {
        Map<String, String> files = new LinkedHashMap<>();
        // The folder and base name of each entry give the names the tests use: customer, helper
        // and customerDoc.
        files.put("graphit/customer.graphit", CUSTOMER_GRAPHIT.formatted(category));
        files.put("graphit/helper.graphit", helper);
        files.put("broadway/customerDoc.flow", DOC_FLOW);
        return TestServer.luPackage(dir.resolve(name), LU_XML, files);
    }

    private static String deploy(Path zip, String wsMethods) {
        // With a non-empty wsMethods, the clause names the methods to serve from this package, as
        // "customer" below.
        return "deploy k2_ws with jar '" + JAR + "' zip_file '" + zip + "'" + (wsMethods.isEmpty() ? "" : " WS_METHODS '" + wsMethods + "'");
    }

    private static String ok(String command) throws Exception {
        return TestServer.ok(jwt, command);
    }

    private static void fails(String command, String message) throws Exception {
        TestServer.fails(jwt, command, message);
    }

    /** LIST WS by service name. */
    private static Map<String, JsonObject> listWs() throws Exception {
        Map<String, JsonObject> ws = new LinkedHashMap<>();
        // LinkedHashMap keeps the order of the list ws answer, so the keySet string shows the
        // server's order; a repeated Name would keep only the last entry.
        JsonParser.parseString(ok("list ws")).getAsJsonArray().forEach(e -> ws.put(e.getAsJsonObject().get("Name").getAsString(), e.getAsJsonObject()));
        return ws;
    }

    @Test
    void listWsShowsTheWebServiceFunctionsAndGraphitEndpoints() throws Exception {
        Map<String, JsonObject> ws = listWs();
        assertEquals("[customer, lineTotal]", ws.keySet().toString());
        assertEquals("crm", ws.get("customer").get("Category").getAsString());
        assertEquals("orders", ws.get("lineTotal").get("Category").getAsString());
        // The expected version of the lineTotal function is "1.0".
        assertEquals("1.0", ws.get("lineTotal").get("Project Version").getAsString());
    }

    @Test
    void catalogCrawlDescribesEachWebServiceWithItsInputs() throws Exception {
        // The crawl start answers with a JSON string, the job uuid, which the status query needs.
        String uuid = JsonParser.parseString(get("catalog/start-crawler-job?dataPlatform=fabric")).getAsString();
        // Polls the job status until its text contains COMPLETED.
        TestServer.await("crawl", () -> Util.rte(() -> get("catalog/crawler-status?interfaceName=fabric&uuid=" + uuid)).contains("COMPLETED"));
        String ws = get("catalog/latest/fabric/k2_ws");
        assertTrue(ws.contains("\"value\":\"quantity,price\""), ws);
        // Deletes the crawl results once they have been checked.
        TestServer.send(TestServer.request("catalog/clean-graph").header("Cookie", jwt).DELETE());
    }

    private static String get(String path) throws Exception {
        return TestServer.send(TestServer.request(path).header("Cookie", jwt)).body();
    }

    @Test
    void graphitActorRendersTheCustomerDocument() throws Exception {
        // Runs the flow with id=1; the first answer row's doc column holds the document as JSON
        // text, which is parsed a second time.
        JsonArray rows = JsonParser.parseString(ok("broadway k2_ws.customerDoc id=1")).getAsJsonArray();
        JsonObject doc = JsonParser.parseString(rows.get(0).getAsJsonObject().get("doc").getAsString()).getAsJsonObject();
        // Customer 1 has orders 10 and 11 in order_id order, each with its items in line_no order.
        assertEquals("{\"customer\":{\"id\":1,\"name\":\"Ada Lovelace\",\"orders\":[{\"order\":10,\"status\":\"SHIPPED\",\"items\":[{\"product\":\"Notebook\",\"quantity\":2},"
                + "{\"product\":\"Pen\",\"quantity\":10}]},{\"order\":11,\"status\":\"OPEN\",\"items\":[{\"product\":\"Ink\",\"quantity\":1}]}]}}", doc.toString());
        // When the actor is called directly with an unknown graphit, the error names the missing
        // nosuch.graphit.
        fails("broadway k2_ws.Graphit.actor graphit='nosuch'", "nosuch.graphit");
    }

    @Test
    void grantAndRevokeOfAWebServiceName() throws Exception {
        ok("GRANT customer TO " + ROLE);
        ok("GRANT lineTotal TO " + ROLE);
        String perms = ok("list role_permissions");
        // Each grant shows up as an INVOKE permission of the role on that method.
        assertTrue(perms.contains("\"role\":\"" + ROLE + "\",\"method\":\"customer\",\"permissions\":\"INVOKE\""), perms);
        assertTrue(perms.contains("\"role\":\"" + ROLE + "\",\"method\":\"lineTotal\",\"permissions\":\"INVOKE\""), perms);
        ok("REVOKE customer FROM " + ROLE);
        assertFalse(ok("list role_permissions").contains("\"method\":\"customer\",\"permissions\":\"INVOKE\""));
        // helper is a graphit without exposeAsEndpoint, so it is refused just like a name that
        // does not exist.
        fails("GRANT helper TO " + ROLE, "'helper' is not a Web Service.");
        fails("GRANT nosuch TO " + ROLE, "'nosuch' is not a Web Service.");
    }

    @Test
    void deployWithWsMethodsServesOnlyTheNamedMethodsFromTheNewVersion() throws Exception {
        // Only customer is served from v2 with category crm2; lineTotal keeps being served from
        // v1.
        ok(deploy(pack("v2.zip", "crm2", "{}"), "customer"));
        Map<String, JsonObject> ws = listWs();
        assertEquals("crm2", ws.get("customer").get("Category").getAsString());
        // customer's Deployed value sorts after lineTotal's because it comes from the later
        // deploy.
        assertTrue(ws.get("customer").get("Deployed").getAsString().compareTo(ws.get("lineTotal").get("Deployed").getAsString()) > 0);
        // Two versions are kept while methods are served from both.
        assertEquals(2, LUTypeInfoDao.instance.listLutVersions("k2_ws").size());
        // A WS_METHODS name that the package lacks fails the deploy.
        fails(deploy(pack("v3.zip", "crm3", "{}"), "nosuch"), "web service method nosuch referenced in WS_METHODS was not found");
        // The same clause is refused for an LU other than k2_ws.
        fails("deploy WsNotWs with jar '" + JAR + "' zip_file '" + dir.resolve("v2.zip") + "' WS_METHODS 'customer'", "WS_METHODS is only applicable to web service deployment");
        // A graphit node of type table with no code makes the whole deploy fail, and the next line
        // shows that what was served before stays.
        fails(deploy(pack("bad.zip", "crm", "{\"children\": [{\"name\": \"t\", \"type\": \"table\"}]}"), ""), "Deploy k2_ws Failed");
        assertEquals("crm2", listWs().get("customer").get("Category").getAsString());

        // A full deploy without WS_METHODS serves everything from v1 again, leaving one version
        // and category crm for the other tests.
        ok(deploy(dir.resolve("v1.zip"), ""));
        assertEquals("crm", listWs().get("customer").get("Category").getAsString());
        assertEquals(1, LUTypeInfoDao.instance.listLutVersions("k2_ws").size());
    }

    @Test
    void studioDebugDeployLoadsTheLuFromItsBinFolder() throws Exception {
        Path project = dir.resolve("project");
        // The bin folder ends in example/customer, the package of CustomerFunctions.
        Path bin = Files.createDirectories(project.resolve("WsDebugTest/bin/example/customer"));
        try (ZipInputStream jar = new ZipInputStream(Files.newInputStream(JAR))) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                if (e.getName().endsWith(".class")) {
                    // getFileName drops the jar's folder part, so every class file lands directly
                    // in that one folder.
                    Files.write(bin.resolve(Path.of(e.getName()).getFileName()), jar.readAllBytes());
                }
            }
        }
        // The ludbXMLs.zip found beside the jar is copied into the project's debug-deploy folder.
        Files.copy(JAR.resolveSibling("ludbXMLs.zip"), Files.createDirectories(project.resolve("debug-deploy")).resolve("ludbXMLs.zip"));
        // The 'local' deploys below take the LU from this projectDir property; it is cleared in
        // finally so later tests do not see it.
        System.setProperty("projectDir", project.toString());
        try {
            ok("deploy WsDebugTest with jar 'local' zip_file 'local'");
            // A second deploy of the same LU.
            ok("deploy WsDebugTest with jar 'local' zip_file 'local'");
            try (var folders = Files.list(project.resolve("debug-deploy/WsDebugTest"))) {
                // After two deploys the LU's debug-deploy folder holds one entry, not one per
                // deploy.
                assertEquals(1, folders.count());
            }
            assertTrue(ok("list lut").contains("\"LU_NAME\":\"WsDebugTest\""));
        } finally {
            System.clearProperty("projectDir");
            TestServer.command(jwt, "drop lutype WsDebugTest");
        }
    }
}
