package com.jaltenor.mdbf;

import com.google.gson.JsonArray;
import com.jaltenor.fabric.boot.TestServer;
import com.jaltenor.fabric.common.Util;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Stream sync: a flow MdbFinderJsonConvertor → MdbFinderProcessor → StreamSyncProcessorWait applies a source
 * change message to the micro-DB of the instances it touches (an LU of its own over the example's crm).
 */
class StreamSyncFlowTest {

    private static final Path EXAMPLE = Path.of("../example");
    private static final Path JAR = Path.of("target/artifacts/Customer/ludb.jar").toAbsolutePath();
    private static final String FLOW = """
            {"stages": [
              {"name": "Parse", "actors": [{"name": "Conv", "type": "com.jaltenor.fabric.session.broadway.MdbFinderJsonConvertorActor",
                "inputs": {"message": {"link": "flowArgs.message"}}}]},
              {"name": "Dispatch", "actors": [{"name": "Proc", "type": "com.jaltenor.fabric.session.broadway.MdbFinderProcessorActor",
                "inputs": {"data_change": {"link": "Conv.data_change"}, "lu": {"link": "flowArgs.lu"}}}]},
              {"name": "Wait", "actors": [{"name": "Wait", "type": "com.jaltenor.fabric.session.broadway.StreamSyncProcessorWaitActor"}]}
            ]}""";

    @TempDir
    static Path dir;
    private static String jwt;

    @BeforeAll
    static void setUp() throws Exception {
        HttpResponse<String> login = TestServer.authenticate("admin", "admin");
        jwt = TestServer.jwtCookie(login);
        Path zip = TestServer.luPackage(dir.resolve("streamSyncTest.zip"), Files.readString(EXAMPLE.resolve("Customer/lu.xml")),
                Map.of("broadway/streamSync.flow", FLOW));
        ok(TestServer.session(jwt, "deploy StreamSyncTest with jar '" + JAR + "' zip_file '" + zip + "'", "get StreamSyncTest.1"));
    }

    private static JsonArray ok(JsonArray results) {
        results.forEach(r -> assertTrue(!r.getAsJsonObject().has("error"), r.toString()));
        return results;
    }

    private static String sync(String message) {
        return "broadway StreamSyncTest.streamSync lu='StreamSyncTest' message='" + message + "'";
    }

    @Test
    void changesReachTheInstance() throws Exception {
        ok(TestServer.session(jwt,
                sync("{\"table\":\"orders\",\"operation\":\"U\",\"before\":{\"order_id\":11,\"customer_id\":1},"
                        + "\"after\":{\"order_id\":11,\"customer_id\":1,\"order_date\":\"2024-02-11\",\"status\":\"STREAMED\"}}"),
                sync("{\"table\":\"orders\",\"operation\":\"I\",\"after\":{\"order_id\":98,\"customer_id\":1,\"status\":\"NEW\"}}"),
                sync("{\"table\":\"order_items\",\"operation\":\"I\",\"after\":{\"order_id\":98,\"line_no\":1,\"product\":\"pen\"}}"),
                sync("{\"table\":\"orders\",\"operation\":\"D\",\"before\":{\"order_id\":10,\"customer_id\":1}}")));
        JsonArray r = ok(TestServer.session(jwt, "set sync off", "get StreamSyncTest.1",
                "select order_id, order_status from orders order by order_id", "select product from order_items where order_id = 98"));
        assertEquals("[[11,\"STREAMED\"],[98,\"NEW\"]]", r.get(2).getAsJsonObject().getAsJsonObject("resultSet").get("rows").toString());
        assertEquals("[[\"pen\"]]", r.get(3).getAsJsonObject().getAsJsonObject("resultSet").get("rows").toString());
        // an order that moves to another customer leaves the instance it belonged to
        ok(TestServer.session(jwt, sync("{\"table\":\"orders\",\"operation\":\"U\",\"before\":{\"order_id\":98,\"customer_id\":1},"
                + "\"after\":{\"order_id\":98,\"customer_id\":2,\"status\":\"MOVED\"}}")));
        r = ok(TestServer.session(jwt, "set sync off", "get StreamSyncTest.1", "select order_id from orders order by order_id"));
        assertEquals("[[11]]", r.get(2).getAsJsonObject().getAsJsonObject("resultSet").get("rows").toString());
    }

    @Test
    void aMessageWithoutTableFails() throws Exception {
        JsonArray r = TestServer.session(jwt, sync("{\"bad\":1}"));
        assertTrue(r.get(0).getAsJsonObject().get("error").toString().contains("needs a table and an operation"), r.toString());
    }

    @Test
    void changesPublishTheirCdcToSearch() throws Exception {
        ok(TestServer.session(jwt, sync("{\"table\":\"customer\",\"operation\":\"U\",\"before\":{\"customer_id\":1},"
                + "\"after\":{\"customer_id\":1,\"first_name\":\"Streamed\"}}")));
        TestServer.await("the change in the search index",
                () -> Util.rte(() -> TestServer.ok(jwt, "SEARCH 'Streamed' IN StreamSyncTest.customer").contains("Lovelace")));
    }
}
