package com.jaltenor.cdbms.jobs;

import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.cluster.FabricNode;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;
import com.jaltenor.fabric.task.FabricTask;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs jobs for the scheduler. A poll reads the jobs table: each job that is due and whose
 * affinity this node meets is claimed (IN_PROCESS) and run on a worker thread through its
 * JobContainer; its end writes the next status: SCHEDULED when its schedule has a next run,
 * PROCESSED when not, FAILED (with the error JSON) on a failure, TERMINATED after a stop and
 * RESTART again after a restart.
 */
public class JobExecutor {
    private static final Log log = Log.a(JobExecutor.class);

    private static final Map<String, Run> running = new ConcurrentHashMap<>();
    private static ScheduledExecutorService poller;
    private static ExecutorService workers;
    private static long lastArchive;
    private static volatile boolean stopping;

    private JobExecutor() {
    }

    /**
     * What the scheduler does with a failed job.
     */
    public enum FailAnd {
        alwaysRetry,
        retryUntilMax,
        noRetry
    }

    /**
     * Settings of the job scheduler.
     */
    @Settings.section("jobs")
    public static class Config extends Settings {
        @Settings.description("Milliseconds between two reads of the jobs table by the scheduler")
        public int POLL_INTERVAL_MS = 500;

        @Settings.description("Runs of a job failing with retry-until-max before it is FAILED")
        public int MAX_TRIES = 3;

        @Settings.description("Seconds before a failed one-run job is retried")
        public int RETRY_INTERVAL_SEC = 60;

        @Settings.description("Hours after which a job in a final state is archived (hidden from JOB_STATUS)")
        public int ARCHIVE_AFTER_HOURS = 24;

        public Config() {
        }
    }

    /**
     * The failure of a job together with what the scheduler does next.
     */
    public static class JobFailure extends RuntimeException {
        private final FailAnd policy;

        JobFailure(Throwable cause, FailAnd policy) {
            super(cause == null ? "Job failed" : cause.getMessage(), cause);
            this.policy = policy;
        }
    }

    /**
     * Fails the running job with the given retry policy. It always throws, so the job stops here.
     */
    public static void failJob(Throwable cause, FailAnd policy) {
        throw new JobFailure(cause, policy);
    }

    /**
     * Starts the scheduler on this node; a second call does nothing.
     */
    public static synchronized void start() {
        if (poller != null) {
            return;
        }
        stopping = false;
        AtomicInteger ids = new AtomicInteger();
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "job-worker-" + ids.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        poller = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "job-scheduler");
            t.setDaemon(true);
            return t;
        });
        poller.scheduleWithFixedDelay(JobExecutor::poll, 0, Math.max(50, config().POLL_INTERVAL_MS), TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the scheduler and asks the running jobs to quit; their rows stay IN_PROCESS and are run
     * again at the next start.
     */
    public static synchronized void stop() {
        if (poller == null) {
            return;
        }
        stopping = true;
        poller.shutdownNow();
        running.values().forEach(run -> {
            run.leave = true;
            run.quit();
        });
        workers.shutdownNow();
        poller = null;
        workers = null;
    }

    /**
     * True while the scheduler stops: a job that quits now is run again at the next start.
     */
    public static boolean isStopping() {
        return stopping;
    }

    static Config config() {
        return Configurator.load(Config.class);
    }

    /**
     * True while the job runs on this node.
     */
    public static boolean isRunningHere(JobEntity e) {
        return running.containsKey(e.key());
    }

    /**
     * Asks the job's run on this node to stop: the job's quit, then an abort of its task.
     */
    public static void quit(JobEntity e) {
        Run run = running.get(e.key());
        if (run != null) {
            run.quit();
        }
    }

    /**
     * The error JSON of a job: the message and the local time of the failure.
     */
    static String errorJson(Throwable t) {
        Throwable root = t;
        while (root instanceof JobFailure && root.getCause() != null) {
            root = root.getCause();
        }
        String message = root.getMessage() == null ? root.getClass().getName() : root.getMessage();
        return Json.get().toJson(Util.map("message", message, "time", LocalDateTime.now().toString()));
    }

    private static void poll() {
        try {
            FabricNode me = FabricClusterAPI.getMe(Consistency.LOCAL_QUORUM);
            long now = Time.now();
            if (now - lastArchive >= Time.MINUTE) {
                lastArchive = now;
                JobsDao.INSTANCE.archiveEndedBefore(now - config().ARCHIVE_AFTER_HOURS * (long) Time.HOUR);
            }
            for (JobEntity e : JobsDao.INSTANCE.select(null, null, null)) {
                if (!running.containsKey(e.key()) && isDue(e, me, now)) {
                    claim(e, me);
                }
            }
        } catch (Exception e) {
            log.error("Job scheduler poll failed", e);
        }
    }

    private static boolean isDue(JobEntity e, FabricNode me, long now) {
        switch (e.getStatus()) {
            case STOPPING:
                // only the node that ran it last ends it; its running run writes the end itself
                return e.getWorkerId() == null || me.getGUID().equals(e.getWorkerId());
            case IN_PROCESS:
                // a run of this node that did not end, e.g. cut by a restart of the server
                return me.getGUID().equals(e.getWorkerId());
            case WAITING:
                return me.amIMeetAffinity(e.getAffinity().toString());
            case RESTART:
                return me.amIMeetAffinity(e.getAffinity().toString()) && (!JobsUtils.isCronJob(e) || nextRun(e) <= now);
            case SCHEDULED:
                return me.amIMeetAffinity(e.getAffinity().toString()) && nextRun(e) <= now;
            default:
                return false;
        }
    }

    /**
     * The time of the job's next run, counted from its last end (its creation when it never
     * ended); a job with no next run is retried after RETRY_INTERVAL_SEC.
     */
    static long nextRun(JobEntity e) {
        long last = e.getEndTime() == 0 ? e.getCreationTime() : e.getEndTime();
        long next = ExecutionTimeGenerator.validateAndGenerate(e.getExecutionInterval()).apply(e.getExecutionInterval()).timeToNextExecution(last);
        if (next == Long.MAX_VALUE) {
            next = config().RETRY_INTERVAL_SEC * (long) Time.SECOND;
        }
        return last + next;
    }

    private static void claim(JobEntity seen, FabricNode me) {
        JobEntity e;
        synchronized (JobsDao.LOCK) {
            e = JobsDao.INSTANCE.get(seen.getType(), seen.getName(), seen.getUid());
            if (e == null || e.getStatus() != seen.getStatus() || running.containsKey(e.key())) {
                return;
            }
            if (e.getStatus() == JobStatus.STOPPING) {
                JobsDao.INSTANCE.update(e, Util.map("status", JobStatus.TERMINATED.name(), "end_time", Time.now()));
                return;
            }
            int tries = (e.getTries() == null ? 0 : e.getTries()) + 1;
            JobsDao.INSTANCE.update(e, Util.map("status", JobStatus.IN_PROCESS.name(), "start_time", Time.now(), "worker_id", me.getGUID(), "tries", tries));
            e = JobsDao.INSTANCE.get(e.getType(), e.getName(), e.getUid());
            Run run = new Run(e);
            running.put(e.key(), run);
            try {
                workers.execute(run);
            } catch (RuntimeException x) {
                running.remove(e.key());
                throw x;
            }
        }
        log.info("Job {} started", e.key());
    }

    /**
     * One run of a job on a worker thread.
     */
    private static class Run implements Runnable {
        private final JobEntity entity;
        private volatile Job job;
        private volatile FabricTask task;
        /** Set when the scheduler stops: the run ends without writing, so its row stays IN_PROCESS. */
        private volatile boolean leave;

        Run(JobEntity entity) {
            this.entity = entity;
        }

        @Override
        public void run() {
            Thread thread = Thread.currentThread();
            String name = thread.getName();
            thread.setName("job:" + entity.key());
            try {
                JobContainer container = JobFactory.INSTANCE.get(entity.getType());
                if (container == null) {
                    throw new JobFailure(new IllegalStateException("No job is registered for type " + entity.getType()), FailAnd.noRetry);
                }
                Map<String, String> args = new HashMap<>(entity.getArguments());
                args.put("job-creation-time", String.valueOf(entity.getCreationTime()));
                job = container.factory.apply(entity.getName(), args);
                Object output;
                try (FabricTask t = FabricTask.builder().type(FabricTask.Type.COMMAND).description("Job " + entity.key()).build()) {
                    task = t;
                    output = job.process(args);
                }
                end(output, null, null);
            } catch (JobFailure f) {
                end(null, f, f.policy);
            } catch (Throwable t) {
                end(null, t, FailAnd.noRetry);
            } finally {
                running.remove(entity.key());
                thread.setName(name);
            }
        }

        void quit() {
            Job j = job;
            if (j != null) {
                Util.safeExecution(j::quit);
            }
            FabricTask t = task;
            if (t != null) {
                FabricTask.manager().abort(t.id());
            }
        }

        /**
         * Writes the status the run ends in, from the status the row has now.
         */
        private void end(Object output, Throwable failure, FailAnd policy) {
            if (leave) {
                log.info("Job {} left IN_PROCESS for the next start", entity.key());
                return;
            }
            synchronized (JobsDao.LOCK) {
                JobEntity e = JobsDao.INSTANCE.get(entity.getType(), entity.getName(), entity.getUid());
                if (e == null) {
                    return;
                }
                Map<String, Object> set = Util.map("end_time", Time.now());
                if (output != null) {
                    set.put("output", String.valueOf(output));
                }
                if (e.getStatus() == JobStatus.STOPPING) {
                    set.put("status", JobStatus.TERMINATED.name());
                } else if (e.getStatus() == JobStatus.IN_PROCESS) {
                    boolean recurring = ExecutionTimeGenerator.validateAndGenerate(e.getExecutionInterval()).apply(e.getExecutionInterval())
                            .timeToNextExecution(Time.now()) != Long.MAX_VALUE;
                    if (failure == null) {
                        set.put("status", (recurring ? JobStatus.SCHEDULED : JobStatus.PROCESSED).name());
                        set.put("tries", 0);
                    } else {
                        set.put("error_msg", errorJson(failure));
                        boolean retry = policy == FailAnd.alwaysRetry || policy == FailAnd.retryUntilMax && e.getTries() < config().MAX_TRIES;
                        set.put("status", (retry ? JobStatus.SCHEDULED : JobStatus.FAILED).name());
                    }
                } else if (failure != null && e.getStatus() != JobStatus.RESTART) {
                    set.put("error_msg", errorJson(failure));
                }
                // RESTART (asked during the run) stays, so the next poll runs the job again.
                JobsDao.INSTANCE.update(e, set);
            }
            if (failure != null) {
                log.warn("Job {} failed: {}", entity.key(), failure.getMessage());
            } else {
                log.info("Job {} ended", entity.key());
            }
        }
    }
}
