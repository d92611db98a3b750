package com.jaltenor.cdbms.batchProcess.local;

import com.jaltenor.cdbms.batchProcess.BatchProcessAPI;
import com.jaltenor.cdbms.batchProcess.BatchProcessConfig;
import com.jaltenor.cdbms.batchProcess.BatchProcessUtils;
import com.jaltenor.cdbms.batchProcess.ProcessItemResult;
import com.jaltenor.cdbms.commonArea.RefSyncSessionState;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Runs this node's share of batch processes: keeps the local batch executions, runs their entity
 * buckets on worker threads (at most the batch's MAX_WORKERS, else MAX_WORKERS_PER_NODE, at a
 * time) and hands back their results as they complete.
 */
public class LocalBatchProcessManager {
    public static final LocalBatchProcessManager instance = new LocalBatchProcessManager();

    private static final Log log = Log.a(LocalBatchProcessManager.class);
    private static final long WAIT_MILLIS = 1000;

    private final Map<String, Execution> executions = new ConcurrentHashMap<>();

    private LocalBatchProcessManager() {
    }

    /**
     * One batch execution on this node: its worker pool, the entities in work and the completed
     * results not handed back yet.
     */
    private static class Execution {
        final LocalBatchProcess process;
        final String luName;
        final ThreadPoolExecutor pool;
        final Set<ProcessItemResult> inWork = ConcurrentHashMap.newKeySet();
        final BlockingQueue<ProcessItemResult> completed = new LinkedBlockingQueue<>();

        Execution(LocalBatchProcess process, String luName, int workers) {
            this.process = process;
            this.luName = luName;
            AtomicInteger ids = new AtomicInteger();
            this.pool = new ThreadPoolExecutor(workers, workers, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "batch-" + process.getBatchProcessId() + "-" + ids.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
            this.pool.allowCoreThreadTimeOut(true);
        }
    }

    /**
     * The batch execution known to this node, or null.
     */
    public LocalBatchProcess getLocalBatchProcess(String batchProcessExecutionId) {
        Execution e = executions.get(batchProcessExecutionId);
        return e == null ? null : e.process;
    }

    /**
     * Registers the batch execution on this node (once); the connection and the reference-sync
     * state of the caller are not kept, each unit opens its own session.
     */
    public void startLocalBatchProcess(Connection connection, RefSyncSessionState refSyncSessionState, String luName,
                                       String batchProcessExecutionId, String fabricCommand) {
        String bid = BatchProcessUtils.batchProcessId(batchProcessExecutionId);
        executions.computeIfAbsent(batchProcessExecutionId,
                id -> new Execution(new LocalBatchProcess(bid, fabricCommand), luName, maxWorkers(bid)));
    }

    /**
     * Queues a bucket of entities: the worker is built from the bucket's result records, which are
     * handed back once the worker ran.
     */
    public void processEntityAsync(Function<List<ProcessItemResult>, Runnable> worker, String batchProcessExecutionId, List<String> entityIds) {
        Execution e = executions.get(batchProcessExecutionId);
        if (e == null) {
            throw new IllegalStateException("Batch execution " + batchProcessExecutionId + " is not started on this node");
        }
        List<ProcessItemResult> results = entityIds.stream()
                .map(id -> new ProcessItemResult(batchProcessExecutionId, id, e.luName, e.process.getFabricCommand()))
                .collect(Collectors.toList());
        e.inWork.addAll(results);
        Runnable runnable = worker.apply(results);
        e.pool.execute(new Bucket(e, results, runnable));
    }

    /**
     * A queued bucket; a bucket removed from the queue by a cancel leaves its entities unhandled.
     */
    private static class Bucket implements Runnable {
        final Execution execution;
        final List<ProcessItemResult> results;
        final Runnable worker;

        Bucket(Execution execution, List<ProcessItemResult> results, Runnable worker) {
            this.execution = execution;
            this.results = results;
            this.worker = worker;
        }

        @Override
        public void run() {
            results.forEach(r -> r.setStartProcessTime(Time.now()));
            try {
                worker.run();
            } catch (Exception ex) {
                log.error("Batch bucket failed", ex);
            } finally {
                for (ProcessItemResult r : results) {
                    synchronized (r) {
                        r.setEndProcessTime(Time.now());
                        if (!r.getStatus().isFinalStatus()) {
                            r.setError("The batch unit did not run the entity");
                            r.setStatus(ProcessItemResult.ProcessItemResultStatus.FAILED);
                        }
                    }
                }
                harvest(execution);
            }
        }
    }

    /**
     * Moves the entities that reached a final status to the completed ones. An entity cancelled
     * before it ran (failed with no error) is dropped: it stays unhandled.
     */
    private static void harvest(Execution e) {
        for (ProcessItemResult r : e.inWork) {
            synchronized (r) {
                if (r.getStatus().isFinalStatus() && e.inWork.remove(r)) {
                    if (!(r.isCancelled() && r.getStatus().isFailureStatus() && Util.isEmpty(r.getError()))) {
                        e.completed.add(r);
                    }
                }
            }
        }
    }

    /**
     * Blocks until at least one entity of the execution completes, nothing is in work any more,
     * or a second passed.
     */
    public void waitForAnyCompletion(String batchProcessExecutionId) {
        Execution e = executions.get(batchProcessExecutionId);
        long end = Time.now() + WAIT_MILLIS;
        while (e != null && e.completed.isEmpty() && !e.inWork.isEmpty() && Time.now() < end) {
            Util.sleep(20);
            harvest(e);
        }
    }

    /**
     * Takes the completed results of the execution.
     */
    public List<ProcessItemResult> getBatchProcessResults(String batchProcessExecutionId) {
        List<ProcessItemResult> res = new ArrayList<>();
        Execution e = executions.get(batchProcessExecutionId);
        if (e != null) {
            harvest(e);
            e.completed.drainTo(res);
        }
        return res;
    }

    /**
     * The entities that run now on this node.
     */
    public Collection<ProcessItemResult> getBatchProcessItemsInWork() {
        return executions.values().stream().flatMap(e -> e.inWork.stream())
                .filter(r -> r.getTimeInWork() > 0 && !r.getStatus().isFinalStatus())
                .collect(Collectors.toList());
    }

    /**
     * True while entities of the execution are queued or run.
     */
    public boolean isInWork(String batchProcessExecutionId) {
        Execution e = executions.get(batchProcessExecutionId);
        return e != null && !e.inWork.isEmpty();
    }

    /**
     * Cancels the units of the batch on this node: queued buckets are dropped (their entities
     * stay unhandled) and running units are aborted; returns the number of executions touched.
     */
    public int cancel(String batchProcessId) {
        int n = 0;
        for (Map.Entry<String, Execution> en : executions.entrySet()) {
            if (BatchProcessUtils.batchProcessId(en.getKey()).equals(batchProcessId)) {
                Execution e = en.getValue();
                List<Runnable> dropped = new ArrayList<>();
                e.pool.getQueue().drainTo(dropped);
                dropped.forEach(r -> e.inWork.removeAll(((Bucket) r).results));
                e.inWork.forEach(ProcessItemResult::cancel);
                n++;
            }
        }
        return n;
    }

    /**
     * Applies the stored MAX_WORKERS of the batch to its executions on this node; false when none
     * runs here.
     */
    public boolean reloadArguments(String batchProcessId) {
        boolean found = false;
        for (Map.Entry<String, Execution> en : executions.entrySet()) {
            if (BatchProcessUtils.batchProcessId(en.getKey()).equals(batchProcessId)) {
                int n = maxWorkers(batchProcessId);
                ThreadPoolExecutor pool = en.getValue().pool;
                if (n > pool.getMaximumPoolSize()) {
                    pool.setMaximumPoolSize(n);
                    pool.setCorePoolSize(n);
                } else {
                    pool.setCorePoolSize(n);
                    pool.setMaximumPoolSize(n);
                }
                found = true;
            }
        }
        return found;
    }

    /**
     * Forgets the execution and stops its workers.
     */
    public void endLocalBatchProcess(String batchProcessExecutionId) {
        Execution e = executions.remove(batchProcessExecutionId);
        if (e != null) {
            e.pool.shutdown();
        }
    }

    /**
     * The batch's stored MAX_WORKERS when positive, else the node's MAX_WORKERS_PER_NODE.
     */
    private static int maxWorkers(String batchProcessId) {
        int def = Math.max(1, Configurator.load(BatchProcessConfig.class).MAX_WORKERS_PER_NODE);
        InternalDbResult.InternalDbRow row = BatchProcessAPI.dao().getBatchProcess(batchProcessId);
        if (row == null) {
            return def;
        }
        Map<?, ?> args = Json.get().fromJson(Util.def(row.getString("args"), "{}"), Map.class);
        Object v = args == null ? null : args.get("MAX_WORKERS");
        try {
            int n = v == null ? 0 : (int) Double.parseDouble(v.toString());
            return n > 0 ? n : def;
        } catch (NumberFormatException ex) {
            return def;
        }
    }
}
