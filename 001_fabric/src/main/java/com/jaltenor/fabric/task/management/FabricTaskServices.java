package com.jaltenor.fabric.task.management;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Background services of the task framework: the timer that aborts tasks whose time limit passed.
 * Started and stopped with the server.
 */
public class FabricTaskServices {
    private static ScheduledExecutorService scheduler;

    private FabricTaskServices() {
    }

    public static synchronized void run() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "fabric-task-timer");
                t.setDaemon(true);
                return t;
            });
        }
    }

    public static synchronized void stop() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * Runs the action once after the given seconds; starts the services if they are not running.
     */
    public static synchronized ScheduledFuture<?> schedule(Runnable action, long seconds) {
        run();
        return scheduler.schedule(action, seconds, TimeUnit.SECONDS);
    }
}
