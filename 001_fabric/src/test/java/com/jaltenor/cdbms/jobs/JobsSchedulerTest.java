/*
 * Drives the job scheduler and the batch engine on the shared TestServer. The test job type is
 * registered once in JobFactory. Each TestJob run records itself in RUNS and ARGS under the job
 * name, and its "mode" argument makes it return, throw, ask the executor to retry, or loop until
 * quit() is called. Every test uses a fresh random job name, so the static maps and job rows of
 * different tests stay apart; jobs are started through JobsApi and await polls until the expected
 * status shows up. The batch tests store batch rows directly, run them through a BATCH_JOB or
 * BatchProcessAPI, and check counts, summaries, pause, cancel, retry and a stop and start of the
 * executor.
 */
package com.jaltenor.cdbms.jobs;

import com.jaltenor.cdbms.batchProcess.BatchProcessAPI;
import com.jaltenor.cdbms.batchProcess.BatchProcessDetails;
import com.jaltenor.cdbms.batchProcess.BatchProcessStatisticsCollector;
import com.jaltenor.cdbms.batchProcess.BatchProcessStatus;
import com.jaltenor.cdbms.batchProcess.BatchProcessUtils;
import com.jaltenor.cdbms.exceptions.CdbmsException;
import com.jaltenor.cdbms.exceptions.JobException;
import com.jaltenor.cdbms.jobs.api.JobEntityWrapper;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiResult;
import com.jaltenor.cdbms.shared.session.FabricSessionService;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.authentication.AuthenticationServices;
import com.jaltenor.fabric.boot.TestServer;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.task.management.FabricTaskServices;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.jaltenor.fabric.boot.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The job scheduler and the batch engine on the started server: a test job type (registered as
 * CDC_TRANSACTION_PUBLISHER, which no job runs) that counts its runs, fails or blocks until it is
 * asked to quit, by its "mode" argument.
 */
class JobsSchedulerTest {
    private static final JobEntity.JobType TYPE = JobEntity.JobType.CDC_TRANSACTION_PUBLISHER;
    /**
     * Number of process calls per job name. It is concurrent because job threads write it while
     * the test thread reads it.
     */
    private static final Map<String, AtomicInteger> RUNS = new ConcurrentHashMap<>();
    /**
     * The argument map of each job's latest run, used to check what the executor adds, such as
     * job-creation-time, to the caller's arguments.
     */
    private static final Map<String, Map<String, String>> ARGS = new ConcurrentHashMap<>();

    /**
     * The test job.
     */
    static class TestJob extends Job {
        /**
         * Volatile, so a quit() called on another thread is seen by the sleep loop in process.
         */
        private volatile boolean quit;

        TestJob(String name, Map<String, String> args) {
            super(name);
        }

        @Override
        protected Object process(Map<String, String> args) throws Exception {
            // Counted before the switch, so failed and retried runs are counted too; the retry
            // test expects runs to equal MAX_TRIES.
            RUNS.computeIfAbsent(name, n -> new AtomicInteger()).incrementAndGet();
            ARGS.put(name, args);
            switch (args.getOrDefault("mode", "ok")) {
                case "fail":
                    throw new IllegalStateException("boom");
                case "retry":
                    // retryUntilMax is the mode under which the retry test expects the job to run
                    // again, up to MAX_TRIES runs, and then end as FAILED.
                    JobExecutor.failJob(new IllegalStateException("again"), JobExecutor.FailAnd.retryUntilMax);
                    return null;
                case "block":
                    // Polls every 20 ms, so a stop or restart ends the run shortly after quit().
                    // The returned "quit" becomes the job's output.
                    while (!quit) {
                        Thread.sleep(20);
                    }
                    return "quit";
                default:
                    return "ok";
            }
        }

        @Override
        public void quit() {
            quit = true;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        TestServer.get();
        // The server is started first. TestJob::new matches the (name, args) constructor that
        // JobContainer receives.
        JobFactory.INSTANCE.register(new JobContainer(TYPE, TestJob::new));
    }

    private static String name() {
        // For example "t" followed by the first 8 characters of a random UUID, a 9-character name
        // unique to each test.
        return "t" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static JobEntity job(String name) {
        // Takes the first entity of the status result for user "u"; an empty result makes get(0)
        // throw.
        return JobsApi.status(TYPE, name, "u").jobs().get(0).getEntity();
    }

    private static int runs(String name) {
        // Gives 0 for a job that never ran; the default counter is not stored in the map.
        return RUNS.getOrDefault(name, new AtomicInteger()).get();
    }

    @Test
    void intervalJobRunsUntilStopped() throws Exception {
        String name = name();
        // Interval "1" repeats the job; the job is still WAITING when start returns.
        JobsApiResult start = JobsApi.start(TYPE, name, "u", Util.map("session_scope", "{}"), null, "1", true);
        assertTrue(start.jobs().get(0).isApplied());
        assertEquals(JobStatus.WAITING, start.jobs().get(0).getEntity().getStatus());
        await("two runs", () -> runs(name) >= 2);
        // The executor passes the entity's creation time, as a string, in the arguments under
        // job-creation-time.
        assertEquals(String.valueOf(job(name).getCreationTime()), ARGS.get(name).get("job-creation-time"));
        assertEquals("{}", ARGS.get(name).get("session_scope"));
        // Between interval runs the status still counts as running.
        assertTrue(job(name).getStatus().isRunning());

        JobsApiResult stop = JobsApi.stop(TYPE, name, "u");
        assertTrue(stop.jobs().get(0).isApplied());
        // waitForIt(5000) waits up to 5 s for the stop to take effect.
        stop.waitForIt(5000);
        assertEquals(JobStatus.TERMINATED, job(name).getStatus());
        int runs = runs(name);
        // Waits 1.5 s, longer than the 1 s interval, to show that no run follows TERMINATED.
        Util.sleep(1500);
        assertEquals(runs, runs(name));
        // A second stop of a terminated job is reported as not applied.
        assertFalse(JobsApi.stop(TYPE, name, "u").jobs().get(0).isApplied());
    }

    @Test
    void jobAlreadyRunningAndStopOfAJobInProcess() throws Exception {
        String name = name();
        // With no interval the job runs once, and block mode keeps it IN_PROCESS until it is asked
        // to quit.
        JobsApi.start(TYPE, name, "u", Util.map("mode", "block"), null, null, true);
        await("in process", () -> job(name).getStatus() == JobStatus.IN_PROCESS);

        // A plain start of a running job is not applied and returns the current entity; the extra
        // true in the next call turns that into a JOB_ALREADY_RUNNING JobException.
        JobEntityWrapper again = JobsApi.start(TYPE, name, "u", Util.map(), null, null, true).jobs().get(0);
        assertFalse(again.isApplied());
        assertEquals(JobStatus.IN_PROCESS, again.getEntity().getStatus());
        JobException e = assertThrows(JobException.class, () -> JobsApi.start(TYPE, name, "u", Util.map(), null, null, true, true));
        assertEquals(CdbmsException.ErrorCodes.JOB_ALREADY_RUNNING, e.getErrCode());

        JobsApiResult stop = JobsApi.stop(TYPE, name, "u");
        // A stop of an IN_PROCESS job first reports STOPPING and becomes TERMINATED once the
        // blocking loop sees quit.
        assertEquals(JobStatus.STOPPING, stop.jobs().get(0).getEntity().getStatus());
        stop.waitForIt(5000);
        assertEquals(JobStatus.TERMINATED, job(name).getStatus());
        assertEquals("quit", job(name).getOutput());
    }

    @Test
    void failedJobHasTheErrorJsonAndResumes() {
        String name = name();
        // An empty interval runs the job once; mode "fail" makes that run throw "boom".
        JobsApi.start(TYPE, name, "u", Util.map("mode", "fail"), null, "", true);
        await("failed", () -> job(name).getStatus() == JobStatus.FAILED);
        // The error is stored as JSON holding the exception message and a local date-time that is
        // not in the future.
        Map<?, ?> error = Json.get().fromJson(job(name).getErrorMsg(), Map.class);
        assertEquals("boom", error.get("message"));
        assertFalse(LocalDateTime.parse((String) error.get("time")).isAfter(LocalDateTime.now()));

        JobEntity failed = job(name);
        // The resume passes new arguments while keeping the failed job's affinity and interval.
        JobsApiResult resumed = JobsApi.resume(TYPE, name, "u", Util.map("mode", "ok"), failed.getAffinity(), failed.getExecutionInterval());
        assertEquals(JobStatus.WAITING, resumed.jobs().get(0).getEntity().getStatus());
        await("processed", () -> job(name).getStatus() == JobStatus.PROCESSED);
        // Two runs: the failed one and the resumed one.
        assertEquals(2, runs(name));
        assertFalse(JobsApi.resume(TYPE, name, "u", null, null, null).jobs().isEmpty());
    }

    @Test
    void retryUntilMaxTriesThenFailed() {
        String name = name();
        // The interval is given in "00:00:01" form, one second between tries.
        JobsApi.start(TYPE, name, "u", Util.map("mode", "retry"), null, "00:00:01", true);
        await("failed", () -> job(name).getStatus() == JobStatus.FAILED);
        // Each try is counted once by the job and once in the entity's tries.
        assertEquals(JobExecutor.config().MAX_TRIES, runs(name));
        assertEquals(JobExecutor.config().MAX_TRIES, job(name).getTries());
    }

    @Test
    void badCronIsRefusedAndCronJobsRun() throws Exception {
        String name = name();
        // "every minute" is neither an interval nor a cron expression. It is refused with a
        // message naming the value, and no job row is left behind.
        JobException e = assertThrows(JobException.class, () -> JobsApi.start(TYPE, name, "u", null, null, "every minute", true));
        assertTrue(e.getMessage().contains("every minute"));
        assertTrue(JobsApi.status(TYPE, name).jobs().isEmpty());

        // A six-field cron with seconds: "0/1" in the seconds field fires every second, and "?"
        // leaves the day-of-week open.
        JobsApi.start(TYPE, name, "u", null, null, "0/1 * * * * ?", true);
        assertTrue(JobsUtils.isCronJob(job(name)));
        await("two runs", () -> runs(name) >= 2);
        JobsApi.stop(TYPE, name, "u").waitForIt(5000);
        assertEquals(JobStatus.TERMINATED, job(name).getStatus());
    }

    @Test
    void restartAndUpdate() throws Exception {
        String name = name();
        JobsApi.start(TYPE, name, "u", Util.map("mode", "block"), null, null, true);
        await("in process", () -> job(name).getStatus() == JobStatus.IN_PROCESS);
        // Restarting the blocking run reports RESTART; the executor quits the run and starts a
        // second one, which blocks again.
        assertEquals(JobStatus.RESTART, JobsApi.restart(TYPE, name, "u").jobs().get(0).getEntity().getStatus());
        await("second run", () -> runs(name) == 2 && job(name).getStatus() == JobStatus.IN_PROCESS);

        // The update replaces the arguments and interval while the job is IN_PROCESS; the test
        // expects the end time to read 0 afterwards.
        JobsApi.update(TYPE, name, "u", Util.map("mode", "ok"), null, "3600", true);
        JobEntity updated = job(name);
        assertEquals("ok", updated.getArguments().get("mode"));
        assertEquals("3600", updated.getExecutionInterval());
        assertEquals(0, updated.getEndTime());
        // This restart's run, in mode "ok", returns at once, and the job then waits SCHEDULED for
        // its 3600 interval.
        JobsApi.restart(TYPE, name, "u");
        await("scheduled", () -> job(name).getStatus() == JobStatus.SCHEDULED);
        assertEquals(3, runs(name));
        // Stopping a scheduled job takes effect without waitForIt.
        JobsApi.stop(TYPE, name, "u");
        assertEquals(JobStatus.TERMINATED, job(name).getStatus());
    }


    /**
     * A recursive CTE counting 1 to 200000 so that each entity takes noticeable time, which lets
     * pause and cancel land mid-batch; the ? receives the entity id.
     */
    private static final String SLOW = "with recursive c(x) as (select 1 union all select x+1 from c where x < 200000) select count(*) as n, ? as id from c";

    private static Session adminSession() throws Exception {
        AuthenticatedUser admin = AuthenticationServices.instance().byCredentials("admin", "admin");
        return FabricSessionService.connectUsingAuthenticatedUser(admin, "127.0.0.1", "DRIVER");
    }

    /**
     * Stores an async batch of the entities (WAITING_FOR_JOB) and starts its BATCH_JOB, as BATCH
     * with async=true does.
     */
    private static String asyncBatch(Session session, String entities, String command) {
        // The job below gets only bid, while the full argument set is stored as JSON in the batch
        // row under that id.
        String bid = UUID.randomUUID().toString();
        Map<String, String> args = Util.map("bid", bid, "lu_name", "LU", "INSTANCES_LIST", entities, "FABRIC_COMMAND", command,
                "EXECUTION_ID", "e2", "MAX_WORKERS", "1", "JOB_UID", "J_" + bid, "IS_ASYNC", "true",
                "session_scope", session.serialize(Session.SerializeProperties.SCOPE, Session.SerializeProperties.USER));
        BatchProcessAPI.dao().createNewBatchProcess("BATCH LU with async=true", System.currentTimeMillis(), "LU",
                BatchProcessStatus.WAITING_FOR_JOB.name(), "admin", bid, Json.get().toJson(args));
        // Job name "LU" with uid "J_" plus bid; the same pair is what findJob looks up.
        JobsApi.start(JobEntity.JobType.BATCH_JOB, "LU", "J_" + bid, Util.map("bid", bid), null, null, true, true);
        return bid;
    }

    private static String status(String bid) {
        // Compared with enum name() strings by the callers.
        return new BatchProcessDetails(bid).getBatchProcessStatus();
    }

    private static String first(Session session, String command) throws Exception {
        try (Statement st = session.createStatement(); ResultSet rs = st.executeQuery(command)) {
            // The command is the assertion message; the first column of the first row is returned.
            assertTrue(rs.next(), command);
            return rs.getString(1);
        }
    }

    @Test
    void asyncBatchThroughItsJobThenSummaryAndRetry() throws Exception {
        try (Session session = adminSession()) {
            // SQL json() rejects "BOGUS", so entities 1 and 2 succeed and one fails; aggregated n
            // is 1 + 1 = 2.
            String bid = asyncBatch(session, "1,BOGUS,2", "select json(?) as v, 1 as n");
            await("batch done", () -> BatchProcessStatus.DONE.name().equals(status(bid)));
            BatchProcessDetails details = new BatchProcessDetails(bid);
            assertEquals(2, details.getTotalCompletedSuccessfully());
            assertEquals(1, details.getTotalFailed());
            assertEquals(2L, details.getAggregatedResults().get("n"));
            try (Statement st = session.createStatement(); ResultSet rs = st.executeQuery("batch_summary '" + bid + "'")) {
                String cluster = null;
                while (rs.next()) {
                    // Only the last row is kept, which the test expects to be the Cluster level.
                    cluster = rs.getString("Level") + " " + rs.getString("Status") + " " + rs.getString("Succeeded") + " " + rs.getString("Failed");
                }
                assertEquals("Cluster DONE 2 1", cluster);
            }
            assertEquals("BOGUS", first(session, "batch_details '" + bid + "' status='failed'"));
            // The retry runs the failed entity again; it fails again, so the failed count stays 1.
            assertEquals("Batch process resumed", first(session, "batch_retry '" + bid + "'"));
            await("retry done", () -> BatchProcessStatus.DONE.name().equals(status(bid))
                    && BatchProcessUtils.findJob("J_" + bid, "LU", bid).getEntity().getStatus() == JobStatus.PROCESSED);
            assertEquals(1, new BatchProcessDetails(bid).getTotalFailed());
        }
    }

    @Test
    void pauseAndResumeThenCancelMidRun() throws Exception {
        // The ids "0" to "39", 40 entities.
        String entities = String.join(",", java.util.stream.IntStream.range(0, 40).mapToObj(String::valueOf).toList());
        try (Session session = adminSession()) {
            String bid = asyncBatch(session, entities, SLOW);
            await("some handled", () -> new BatchProcessDetails(bid).getTotalHandled() > 0);
            try (Statement st = session.createStatement()) {
                st.execute("batch_pause '" + bid + "'");
            }
            // After the pause the batch job stops running, and the batch is left PAUSED with fewer
            // than 40 done.
            await("job ended", () -> !BatchProcessUtils.findJob("J_" + bid, "LU", bid).getEntity().getStatus().isRunning());
            assertEquals(BatchProcessStatus.PAUSED.name(), status(bid));
            assertTrue(new BatchProcessDetails(bid).getTotalCompletedSuccessfully() < 40);
            // batch_retry also resumes a paused batch, which then completes all 40.
            assertEquals("Batch process resumed", first(session, "batch_retry '" + bid + "'"));
            await("resumed batch done", () -> BatchProcessStatus.DONE.name().equals(status(bid)));
            assertEquals(40, new BatchProcessDetails(bid).getTotalCompletedSuccessfully());

            String bid2 = asyncBatch(session, entities, SLOW);
            await("some handled", () -> new BatchProcessDetails(bid2).getTotalHandled() > 0);
            try (Statement st = session.createStatement()) {
                st.execute("cancel batch '" + bid2 + "'");
            }
            await("job ended", () -> !BatchProcessUtils.findJob("J_" + bid2, "LU", bid2).getEntity().getStatus().isRunning());
            assertEquals(BatchProcessStatus.CANCELLED.name(), status(bid2));
            assertTrue(new BatchProcessDetails(bid2).getTotalHandled() < 40);
            // A cancelled batch cannot be retried; the command fails with SQLException.
            assertThrows(SQLException.class, () -> first(session, "batch_retry '" + bid2 + "'"));
        }
    }


    /**
     * A stop of the scheduler (the server's stop) leaves a running async batch and its job as they
     * are, and the start of the timer (FabricBoot's start, before the LUs are deployed) polls no
     * job: at the next start the batch carries on to its end and a flow job that came due runs.
     */
    @Test
    void jobsCarryOnAfterARestart() throws Exception {
        String entities = String.join(",", java.util.stream.IntStream.range(0, 40).mapToObj(String::valueOf).toList());
        String uid = name();
        try (Session session = adminSession()) {
            String bid = asyncBatch(session, entities, SLOW);
            await("some handled", () -> new BatchProcessDetails(bid).getTotalHandled() > 0);
            // Stands in for the server's stop: both the job and the batch keep their in-progress
            // status.
            JobExecutor.stop();
            try {
                assertEquals(JobStatus.IN_PROCESS, BatchProcessUtils.findJob("J_" + bid, "LU", bid).getEntity().getStatus());
                assertEquals(BatchProcessStatus.IN_PROGRESS.name(), status(bid));
                // The timer start does not poll jobs, so a job started now stays WAITING through
                // the 1.5 s sleep.
                FabricTaskServices.run();
                JobsApi.start(JobEntity.JobType.USER_JOB, "Customer.customerCount", uid, Util.map("table", "orders"), null, null, true);
                Util.sleep(1500);
                assertEquals(JobStatus.WAITING, JobsApi.status(JobEntity.JobType.USER_JOB, "Customer.customerCount", uid).jobs().get(0).getEntity().getStatus());
            } finally {
                // In finally, so the executor of the shared server runs again even if an assertion
                // above fails.
                JobExecutor.start();
            }
            await("flow job run", () -> JobsApi.status(JobEntity.JobType.USER_JOB, "Customer.customerCount", uid).jobs().get(0).getEntity().getStatus() == JobStatus.PROCESSED);
            await("batch done", () -> BatchProcessStatus.DONE.name().equals(status(bid))
                    && BatchProcessUtils.findJob("J_" + bid, "LU", bid).getEntity().getStatus() == JobStatus.PROCESSED);
            // All 40 entities complete despite the stop in the middle.
            assertEquals(40, new BatchProcessDetails(bid).getTotalCompletedSuccessfully());
        }
    }

    /**
     * The example LU: its flow customerCount as a USER_JOB on a 1 s interval, stopped after two
     * runs; then an async MIGRATE of three instances, one missing from the source, its summary and
     * its resume.
     */
    @Test
    void exampleFlowJobAndMigrateWithOneFailingInstance() throws Exception {
        String uid = name();
        JobsApi.start(JobEntity.JobType.USER_JOB, "Customer.customerCount", uid, Util.map("table", "orders"), null, "1", true);
        // A run is detected by its end time: above 0 after the first run, and later than that
        // after the second.
        await("first run", () -> JobsApi.status(JobEntity.JobType.USER_JOB, "Customer.customerCount", uid).jobs().get(0).getEntity().getEndTime() > 0);
        long first = JobsApi.status(JobEntity.JobType.USER_JOB, "Customer.customerCount", uid).jobs().get(0).getEntity().getEndTime();
        await("second run", () -> JobsApi.status(JobEntity.JobType.USER_JOB, "Customer.customerCount", uid).jobs().get(0).getEntity().getEndTime() > first);
        JobEntity flowJob = JobsApi.status(JobEntity.JobType.USER_JOB, "Customer.customerCount", uid).jobs().get(0).getEntity();
        // A successful run leaves an empty error message.
        assertEquals("", flowJob.getErrorMsg());
        assertTrue(flowJob.getOutput().startsWith("{\"customers\":[2],\"rows\":[3],"), flowJob.getOutput());
        JobsApi.stop(JobEntity.JobType.USER_JOB, "Customer.customerCount", uid).waitForIt(5000);
        assertEquals(JobStatus.TERMINATED, JobsApi.status(JobEntity.JobType.USER_JOB, "Customer.customerCount", uid).jobs().get(0).getEntity().getStatus());

        try (Session session = adminSession()) {
            // The async migrate returns the batch id in its first column; instance 999 is the one
            // the source lacks.
            String bid = first(session, "migrate Customer.('1','2','999') with async=true");
            await("migrate done", () -> BatchProcessStatus.DONE.name().equals(status(bid)));
            try (Statement st = session.createStatement(); ResultSet rs = st.executeQuery("migrate_summary '" + bid + "'")) {
                String cluster = null;
                while (rs.next()) {
                    cluster = rs.getString("Level") + " " + rs.getString("Total") + " " + rs.getString("Failed");
                }
                assertEquals("Cluster 3 1", cluster);
            }
            assertEquals("Batch process resumed", first(session, "migrate_resume '" + bid + "'"));
            assertEquals("Batch process id can not be empty", assertThrows(SQLException.class, () -> first(session, "migrate_resume")).getMessage());
            await("resume done", () -> BatchProcessStatus.DONE.name().equals(status(bid))
                    && !BatchProcessUtils.findJob(null, "Customer", bid).getEntity().getStatus().isRunning());
            assertEquals(2, new BatchProcessDetails(bid).getTotalCompletedSuccessfully());
            // The one failure row belongs to instance 999.
            assertEquals("999", BatchProcessAPI.dao().getBatchProcessFailures(bid).first().orElseThrow().getString("entityid"));
        }
    }

    /**
     * A batch over three entities whose fabric command (a SQL select of json(?)) fails for one of
     * them, then its details and a retry of the failed one through RESUME_FAILURES.
     */
    @Test
    void batchWithOneFailingEntityAndRetry() throws Exception {
        // Runs the batch directly through BatchProcessAPI with no job; startBatchProcess returns
        // once the batch is done.
        String bid = UUID.randomUUID().toString();
        try (Session session = adminSession()) {
            FabricSession fs = session.unwrap(FabricSession.class);
            Map<String, String> args = Util.map("bid", bid, "lu_name", "LU", "INSTANCES_LIST", "1,BOGUS,2",
                    "FABRIC_COMMAND", "select json(?) as v, 1 as n", "EXECUTION_ID", "e1",
                    "session_scope", fs.serialize(Session.SerializeProperties.SCOPE, Session.SerializeProperties.USER));
            // Stored as NEW; the test expects the three entities of INSTANCES_LIST, not the ones
            // in the description string.
            BatchProcessAPI.dao().createNewBatchProcess("BATCH LU.('a','b','c')", System.currentTimeMillis(), "LU", BatchProcessStatus.NEW.name(),
                    "admin", bid, Json.get().toJson(args));
            BatchProcessStatisticsCollector stats = BatchProcessAPI.startBatchProcess(fs, args);
            assertNotNull(stats);
            assertEquals(2, stats.getSnapShot().getSucceeded());
            assertEquals(1, stats.getSnapShot().getFailed());
            // The snapshot holds Integer 2, while the details read in the async test gives Long
            // 2L, so each assertEquals uses the matching boxed type.
            assertEquals(2, stats.getSnapShot().getAggregatedResults().get("n"));

            BatchProcessDetails details = new BatchProcessDetails(bid);
            assertEquals(BatchProcessStatus.DONE.name(), details.getBatchProcessStatus());
            assertEquals(3, details.getTotalInstancesToHandle());
            assertEquals(1, details.getTotalFailed());
            assertEquals(0, details.getRemainingTotalEntities());
            assertEquals("BOGUS", BatchProcessAPI.dao().getBatchProcessFailures(bid).first().orElseThrow().getString("entityid"));

            // RESUME_FAILURES makes the next start rerun only the failed entity: total 1, failing
            // again.
            BatchProcessAPI.dao().updateBatchProcessStatus(bid, BatchProcessStatus.RESUME_FAILURES.name());
            BatchProcessStatisticsCollector retry = BatchProcessAPI.startBatchProcess(fs, args);
            assertEquals(1, retry.getSnapShot().getTotal());
            assertEquals(1, retry.getSnapShot().getFailed());
            assertEquals(2, new BatchProcessDetails(bid).getTotalCompletedSuccessfully());

            // Cancel returns true for a known batch and false for an unknown id. After the cancel
            // a start returns null, and a start with an unknown bid throws.
            assertTrue(BatchProcessAPI.cancelBatchProcess(bid, null));
            assertFalse(BatchProcessAPI.cancelBatchProcess("no-such-batch", null));
            assertNull(BatchProcessAPI.startBatchProcess(fs, args));
            assertThrows(CdbmsException.class, () -> BatchProcessAPI.startBatchProcess(fs, Util.map("bid", "no-such-batch")));
        }
    }
}
