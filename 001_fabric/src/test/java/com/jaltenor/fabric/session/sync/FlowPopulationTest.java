/*
 * Tests, over HTTP against the test server, a table populated by a flow and the GETF command.
 * setUp logs in once, keeps the JWT cookie in a static field, packages the LU XML with the flow
 * JSON and deploys the result as FlowPopTest. Each test depends on that setup having run. Each
 * test sends a list of commands through session and compares results by index. The expected
 * strings write each result as text, with columns joined by | and rows by ;.
 */
package com.jaltenor.fabric.session.sync;

import com.google.gson.JsonArray;
import com.jaltenor.fabric.boot.TestServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import static com.jaltenor.fabric.boot.TestServer.error;
import static com.jaltenor.fabric.boot.TestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A population run by a Broadway flow, over HTTP: the LU FlowPopTest (deployed by the test; the
 * example's crm interface) fills its orders table with the flow ordersPop (PopulationArgs,
 * SyncDeleteMode, SourceDbQuery, DbLoad on the interface fabric); and GETF on the example's Customer
 * LU, whose REGULAR function customerId gives the instance id of a customer number.
 */
class FlowPopulationTest {

    /**
     * Made absolute because the path is pasted as text into the deploy command.
     */
    private static final Path JAR = Path.of("target/artifacts/Customer/ludb.jar").toAbsolutePath();
    /**
     * Only customer has SQL. orders has no Select; its rows come from the flow ordersPop, linked
     * to the parent through customer_id.
     */
    private static final String LU = """
            <LogicalUnit rootTable="customer" instanceIdColumn="customer_id">
                <Table name="customer">
                    <Column name="customer_id" type="INTEGER" mandatory="true"/>
                    <Column name="email" type="TEXT"/>
                    <Index columns="customer_id" pk="true"/>
                    <Population name="customer_pop" interface="crm">
                        <Select>SELECT customer_id, email FROM customer WHERE customer_id = ?</Select>
                    </Population>
                </Table>
                <Table name="orders">
                    <Column name="order_id" type="INTEGER" mandatory="true"/>
                    <Column name="customer_id" type="INTEGER"/>
                    <Column name="order_status" type="TEXT"/>
                    <Index columns="order_id" pk="true"/>
                    <Population name="orders_flow" flow="ordersPop">
                        <Link parentTable="customer" parentColumn="customer_id" column="customer_id"/>
                    </Population>
                </Table>
            </LogicalUnit>""";
    /**
     * Stages run Input, Source, Load, and actors pass data by link ("Actor.output"). The query
     * renames the source column status to order_status to match the LU column. DbLoad writes
     * Query.result into FlowPopTest.orders.
     */
    private static final String FLOW = """
            {"stages": [
              {"name": "Input", "actors": [{"name": "Args", "type": "PopulationArgs"},
                {"name": "Delete", "type": "SyncDeleteMode", "inputs": {"deleteMode": "All", "table": "orders"}}]},
              {"name": "Source", "actors": [{"name": "Query", "type": "SourceDbQuery", "inputs": {"interface": "crm",
                "sql": "SELECT order_id, customer_id, status AS order_status FROM orders", "parent_rows": {"link": "Args.parent_rows"}}}]},
              {"name": "Load", "actors": [{"name": "Load", "type": "DbLoad", "inputs": {
                "interface": "fabric", "schema": "FlowPopTest", "table": "orders", "params": {"link": "Query.result"}}}]}
            ]}""";

    /**
     * Static, so the class's tests share one directory, which holds the built package zips.
     */
    @TempDir
    static Path dir;
    private static String jwt;

    @BeforeAll
    static void setUp() throws Exception {
        HttpResponse<String> login = TestServer.authenticate("admin", "admin");
        jwt = TestServer.jwtCookie(login);
        // The extra-files map puts the flow at broadway/ordersPop.flow, the path named in the
        // missing-flow error.
        rows(session(deploy(TestServer.luPackage(dir.resolve("flowpop.zip"), LU, Map.of("broadway/ordersPop.flow", FLOW)))).get(0));
    }

    private static String deploy(Path zip) {
        return "deploy FlowPopTest with jar '" + JAR + "' zip_file '" + zip + "'";
    }

    /** Runs the commands on one session (fabric-commands); the results, up to the first error. */
    private static JsonArray session(String... commands) throws Exception {
        return TestServer.session(jwt, commands);
    }

    @Test
    void getSyncsATableThroughItsFlowPopulation() throws Exception {
        // Result indexes: 0 GET, 1 SELECT, 2 SET SYNC FORCE, 3 second GET, 4 objects info, 5
        // count.
        JsonArray r = session("GET FlowPopTest.1", "SELECT order_id, customer_id, order_status FROM FlowPopTest.orders ORDER BY order_id",
                "SET SYNC FORCE", "GET FlowPopTest.1", "SELECT object_name, number_of_records, sync_error FROM FlowPopTest._k2_objects_info WHERE table_name = 'orders'",
                "SELECT count(*) FROM FlowPopTest.orders");
        assertEquals("10|1|SHIPPED;11|1|OPEN", rows(r.get(1)));
        // a forced re-sync: the flow deletes the table's rows (SyncDeleteMode) before loading them again
        rows(r.get(3));
        // After the forced second load, the population reports 2 records with no sync error, and
        // the table still holds 2 rows (next assertion).
        assertEquals("orders_flow|2|null", rows(r.get(4)));
        assertEquals("2", rows(r.get(5)));
    }

    @Test
    void aFlowPopulationNeedsItsFlowInThePackage() throws Exception {
        // An empty extra-files map leaves the flow out of the package, so deploy fails.
        String e = error(session(deploy(TestServer.luPackage(dir.resolve("noflow.zip"), LU, Map.of()))));
        assertTrue(e.contains("population orders_flow: the package has no broadway/ordersPop.flow"), e);
    }

    @Test
    void getfFindsTheInstanceByAFunctionOfTheExample() throws Exception {
        JsonArray r = session("GETF Customer.customerId('C-0002')", "SELECT customer_id FROM Customer.customer");
        // Only the leading "Customer|2" of the GETF row is compared; the rest of the row is
        // ignored.
        assertEquals("Customer|2", rows(r.get(0)).substring(0, "Customer|2".length()));
        assertEquals("2", rows(r.get(1)));
        // A value not of the form C-<digits> makes customerId fail with this text.
        assertEquals("Not a customer number (C-<digits>): 42", error(session("GETF Customer.customerId('42')")));
    }
}
