/*
 * Deploys, once for all tests, an LU named JobsTest built from the example Customer files. Its
 * lu.xml gets an extra root-select condition that leaves out one customer by last name, a function
 * parser and two jobs, and three flows are copied with their LU name changed. The tests send
 * commands through TestServer with the admin JWT cookie, read job rows through JobsApi.status and
 * poll until a job reaches the status they wait for. They cover parsers, LU jobs started at
 * deploy, batches over an instance group or the whole LU, and jobs that change data or fail.
 */
package com.jaltenor.cdbms.jobs;

import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.fabric.boot.TestServer;
import com.jaltenor.fabric.common.Json;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.jaltenor.fabric.boot.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of an LU of the test's own, JobsTest: the example's lu.xml (with its parser "orders" and
 * instance group "open_orders"), ludb.jar and flows over the crm source, whose root select also
 * leaves out Turing, with a function parser and two jobs added; through the commands.
 */
class LuJobsTest {
    /**
     * Resolved against the test's working directory.
     */
    private static final Path EXAMPLE = Path.of("../example/Customer");
    /**
     * JWT cookie of the admin login, set once in deploy and sent with every command.
     */
    private static String jwt;

    @TempDir
    static Path dir;

    @BeforeAll
    static void deploy() throws Exception {
        jwt = TestServer.jwtCookie(TestServer.authenticate("admin", "admin"));
        // Each replace must match lu.xml text exactly, or it silently changes nothing. The
        // condition uses &lt;&gt; because it sits in XML text. customerCount, every 3600, starts
        // at deploy; customerId is inactive, so it runs only through startjob.
        String lu = Files.readString(EXAMPLE.resolve("lu.xml"))
                .replace("FROM customer WHERE customer_id = ?<", "FROM customer WHERE customer_id = ? AND last_name &lt;&gt; 'Turing'<")
                .replace("</LogicalUnit>", """
                        <Parser name="pricing" function="line_total"/>
                        <Job flow="customerCount" executeEvery="3600"><Param name="table" value="orders"/></Job>
                        <Job function="customerId" executeEvery="7200" active="false"/>
                        </LogicalUnit>""");
        Map<String, String> flows = new LinkedHashMap<>();
        for (String flow : List.of("customerCount", "customerOrders", "customerDelete")) {
            // The flow files name the LU "Customer", which is swapped so that the flows work on
            // JobsTest.
            flows.put("broadway/" + flow + ".flow", Files.readString(EXAMPLE.resolve("broadway/" + flow + ".flow")).replace("\"Customer\"", "\"JobsTest\""));
        }
        Path zip = TestServer.luPackage(dir.resolve("JobsTest.zip"), lu, flows);
        // Deploys with the ludb.jar built for the example, given by absolute path.
        ok("deploy JobsTest with jar '" + Path.of("target/artifacts/Customer/ludb.jar").toAbsolutePath() + "' zip_file '" + zip + "'");
    }

    private static String ok(String command) throws Exception {
        return TestServer.ok(jwt, command);
    }

    private static JobEntity job(JobEntity.JobType type, String name) {
        return JobsApi.status(type, name).jobs().get(0).getEntity();
    }

    private static void awaitStatus(JobEntity.JobType type, String name, JobStatus status) {
        await(name + " " + status, () -> job(type, name).getStatus() == status);
    }

    @Test
    void parsersRunTheirFlowOrFunctionAndAreRestartedAndStopped() throws Exception {
        // The start reply shows WAITING; after its run the parser waits SCHEDULED, with customer
        // 1's orders 10 and 11 as output.
        assertTrue(ok("start_parser JobsTest orders ARGS='{\"customer_id\":\"1\"}'").contains("\"Status\":\"WAITING\""));
        awaitStatus(JobEntity.JobType.PARSER, "JobsTest.orders", JobStatus.SCHEDULED);
        assertTrue(job(JobEntity.JobType.PARSER, "JobsTest.orders").getOutput().matches("\\{\"orders\":\\[\\{\"order_id\":10,.*\\{\"order_id\":11,.*"));
        assertTrue(ok("restart_parser JobsTest orders").contains("\"Status\":\"RESTART\""));
        assertTrue(ok("stop_parser JobsTest orders").contains("TERMINATED"));

        // The function parser computes quantity times price: 3 × 2.5 = 7.5, and ends as PROCESSED.
        ok("start_parser JobsTest pricing ARGS='{\"quantity\":\"3\",\"price\":\"2.5\"}'");
        awaitStatus(JobEntity.JobType.PARSER, "JobsTest.pricing", JobStatus.PROCESSED);
        assertEquals("7.5", job(JobEntity.JobType.PARSER, "JobsTest.pricing").getOutput());
        assertTrue(ok("parser_status JobsTest pricing").contains("\"Status\":\"PROCESSED\""));
        TestServer.fails(jwt, "start_parser JobsTest nosuch", "JobsTest does not contain parser:nosuch");
    }

    @Test
    void luJobsStartAtDeployAndLendStartJobTheirSchedule() throws Exception {
        // Started by deploy with the interval from lu.xml.
        awaitStatus(JobEntity.JobType.USER_JOB, "JobsTest.customerCount", JobStatus.SCHEDULED);
        JobEntity count = job(JobEntity.JobType.USER_JOB, "JobsTest.customerCount");
        assertEquals("3600", count.getExecutionInterval());
        assertTrue(count.getOutput().startsWith("{\"customers\":[2],\"rows\":[3],"), count.getOutput());

        // startjob on the inactive job takes its lu.xml interval of 7200; "C-0042" gives output
        // "42".
        ok("startjob USER_JOB name='JobsTest.customerId' ARGS='{\"customerNo\":\"C-0042\"}'");
        awaitStatus(JobEntity.JobType.USER_JOB, "JobsTest.customerId", JobStatus.SCHEDULED);
        assertEquals("7200", job(JobEntity.JobType.USER_JOB, "JobsTest.customerId").getExecutionInterval());
        assertEquals("42", job(JobEntity.JobType.USER_JOB, "JobsTest.customerId").getOutput());
        ok("stopjob USER_JOB name='JobsTest.customerId'");
        ok("stopjob USER_JOB name='JobsTest.customerCount'");
    }

    @Test
    void instanceGroupAndWholeLuBatches() throws Exception {
        // The instance group holds two instances.
        assertTrue(ok("batch JobsTest.open_orders fabric_command='sync_instance JobsTest.?'").contains("\"Total\":2"));
        TestServer.fails(jwt, "batch JobsTest.nosuch fabric_command='sync_instance JobsTest.?'", "Instance group nosuch was not found");
        // every instance of the root select, but Turing: its condition without '?' stays
        String all = ok("batch JobsTest fabric_command='sync_instance JobsTest.?'");
        assertTrue(all.contains("\"Execution succeeded\":1,\"Execution failed\":0,\"Total\":1"), all);
        // The reply is a JSON list of row objects; the batch id is read from the first row.
        String bid = (String) ((List<Map<?, ?>>) Json.get().fromJson(all)).get(0).get("Batch id");
        assertTrue(ok("batch_info '" + bid + "'").contains("{\"key\":\"Source Interface\",\"value\":\"crm\"}"));
        // A migrate of the whole LU sees the same single instance.
        assertTrue(ok("migrate JobsTest").contains("\"Failed\":0,\"Total\":1"));
    }

    @Test
    void jobSessionsChangeInstancesAndFailedJobsShowTheirError() throws Exception {
        // Loads instance 1 first, so that the delete flow finds it and reports deleted 1.
        TestServer.rows(TestServer.session(jwt, "get JobsTest.1").get(0));
        ok("startjob USER_JOB name='JobsTest.customerDelete' ARGS='{\"customer_id\":\"1\"}'");
        awaitStatus(JobEntity.JobType.USER_JOB, "JobsTest.customerDelete", JobStatus.PROCESSED);
        assertTrue(job(JobEntity.JobType.USER_JOB, "JobsTest.customerDelete").getOutput().startsWith("{\"deleted\":1,"));

        // Both jobs are expected to fail: one names a function the LU lacks, the other an
        // interface that cannot execute in the active environment.
        ok("startjob USER_JOB name='JobsTest.nosuch'");
        ok("startjob INTERFACE name='JobsTest.crm' uid='orders' ARGS='{\"lu_name\":\"JobsTest\",\"interface\":\"crm\",\"parser\":\"orders\"}'");
        awaitStatus(JobEntity.JobType.USER_JOB, "JobsTest.nosuch", JobStatus.FAILED);
        awaitStatus(JobEntity.JobType.INTERFACE, "JobsTest.crm", JobStatus.FAILED);
        String status = ok("job_status");
        // The Notes column holds the error JSON escaped inside a JSON string.
        assertTrue(status.contains("\"Notes\":\"{\\\"message\\\":\\\"Function nosuch is not defined in LU JobsTest\\\""), status);
        assertTrue(status.contains("Interface crm of job JobsTest.crm is not an executable interface of the active environment"), status);
    }
}
