package com.jaltenor.fabric.task.management;

import com.jaltenor.cdbms.jobs.JobExecutor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Background services of the task framework: the timer that aborts tasks whose time limit passed,
 * and the job scheduler of this node. The timer starts with the server's boot, the scheduler once
 * the boot deployed the LUs (FabricServer); both stop with the server.
 */
public class FabricTaskServices {
    private static ScheduledExecutorService scheduler;

    private FabricTaskServices() {
    }

    /**
     * Starts the timer.
     */
    public static synchronized void run() {
        timer();
    }

    public static synchronized void stop() {
        JobExecutor.stop();
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * Runs the action once after the given seconds; starts the timer if it is not running.
     */
    public static synchronized ScheduledFuture<?> schedule(Runnable action, long seconds) {
        return timer().schedule(action, seconds, TimeUnit.SECONDS);
    }

    private static ScheduledExecutorService timer() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "fabric-task-timer");
                t.setDaemon(true);
                return t;
            });
        }
        return scheduler;
    }
}
