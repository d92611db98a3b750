/*
 * Hands stat hits to one background thread through a bounded blocking queue. Callers only enqueue,
 * and the thread calls each Stats hit in arrival order. Element holders are pooled: the worker
 * returns each handled element to a concurrent pool, and producers reuse one before allocating.
 * The single instance is built when the class loads, which starts the thread.
 */
package com.jaltenor.fabric.common.stats;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Processes stats activity in a separate thread.
 */
@Deprecated
public class AsyncStats {

    @Settings.section("fabricdb")
    public static class AsyncStatsConfig extends Settings {
        @Settings.hidden
        @Settings.update(false)
        @Settings.description("Max queue size for async")
        public int ASYNC_STATS_QUEUE_SIZE = 1000000;
    }

    /**
     * This is the queue capacity and also the cap on the pool size; the default allows a million
     * pending hits.
     */
    private final int limit = Configurator.load(AsyncStatsConfig.class).ASYNC_STATS_QUEUE_SIZE;
    private final BlockingQueue<Element> queue = new LinkedBlockingQueue<>(limit);
    private final Queue<Element> elements = new ConcurrentLinkedQueue<>();
    private static final AsyncStats instance = new AsyncStats();

    @SuppressWarnings("unchecked")
    AsyncStats() {
        Util.thread("AsyncStatsQueue", this::process);
    }

    private void process() {
        Util.rte(() -> {
            while (true) {
                Element element = queue.take();
                element.stat.hit(element.key, element.value);
                // Clears the key so the pooled element does not keep the string reachable.
                element.key = null;
                if (elements.size() < limit) {
                    elements.add(element);
                }
            }
        });
    }

    private static class Element {
        Stats stat;
        String key;
        long value;
    }

    public static int size() {
        return instance.queue.size();
    }

    public static void hit(Stats stat, String key, long value) {
        instance.add(stat, key, value);
    }

    private void add(Stats stat, String key, long value) {
        Element element = instance.elements.poll();
        if (element == null) {
            element = new Element();
        }
        element.stat = stat;
        element.key = key;
        element.value = value;
        // add on a full LinkedBlockingQueue throws IllegalStateException instead of blocking, so
        // once limit hits are pending the caller fails.
        queue.add(element);
    }

}
